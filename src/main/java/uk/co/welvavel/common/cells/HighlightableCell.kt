/*
 * Callbacks that switch a cell between its highlighted and normal look.
 */
package uk.co.welvavel.common.cells

interface HighlightableCell {
    fun onItemHighlighted()
    fun onItemClear()
}
