/*
 * Contract for analytics back ends: screen views, categorised events and campaign attribution.
 */
package uk.co.welvavel.common.tracking;

public interface ITracker
{
    public void recordScreen( String screenName );
    public void recordEvent( String category, String action, String label );
    public void setCampaign( String source, String medium, String campaign );
}
