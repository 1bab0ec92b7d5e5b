/*
 * Keeps a set of sample ids, a second set of ids queued for removal, and an enabled flag that
 * starts true and can only be turned off. Queued ids leave the main set only when
 * removeMarkedAndCheckMany runs, while removeSampleId removes at once. toString lists the ids in
 * hash-set order, then their count.
 */
package app.fileio;

import java.util.HashSet;
import java.util.Iterator;

public class SampleIdHolder {
    private final HashSet<String> sampleIds = new HashSet<>();
    private final HashSet<String> pendingRemovals = new HashSet<>();
    private boolean enabled = true;

    public boolean addSampleId( String sampleId ) {
        return sampleIds.add( sampleId );
    }

    public boolean containsSampleId( String sampleId ) {
        return sampleIds.contains( sampleId );
    }

    /**
     * Returns false if the id is already queued; the id need not be in sampleIds.
     */
    public boolean markForRemoval( String sampleId ) {
        return this.pendingRemovals.add( sampleId );
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int sampleIdCount() {
        return sampleIds.size();
    }

    /**
     * Applies and empties the queue, then reports whether more than one id remains; e.g. ids
     * {a,b,c} with a queued leaves {b,c} and returns true.
     */
    public boolean removeMarkedAndCheckMany() {
        if( this.pendingRemovals.size() > 0 ) {
            for( String sampleId : this.pendingRemovals ) {
                this.sampleIds.remove( sampleId );
            }
            this.pendingRemovals.clear();
        }
        return sampleIdCount() > 1;
    }

    public boolean removeSampleId( String sampleId ) {
        return sampleIds.remove( sampleId );
    }

    public void disable() {
        enabled = false;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append( "---------------------------------\n" );
        sb.append( "SampleIdHolder\n" );
        sb.append( "---------------------------------\n" );

        if( sampleIdCount() > 0 ) {
            Iterator<String> i = sampleIds.iterator();
            while( i.hasNext() ) {
                String sampleId = i.next();
                sb.append( sampleId );
                sb.append( '\n' );
            }
            sb.append( "---------------------------------\n" );
        }
        sb.append( "numSampleIds = " )
                .append( sampleIdCount() )
                .append( '\n' );

        sb.append( "---------------------------------\n" );

        return sb.toString();
    }
}
