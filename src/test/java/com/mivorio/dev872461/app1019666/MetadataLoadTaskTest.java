/*
 * Checks the static parser for a Shoutcast 7.html reply. The comma list in the body gives six
 * numbers in a fixed order and the rest as the song title, and a body that does not fit gives the
 * shared empty info.
 */
package com.mivorio.dev872461.app1019666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reading of a Shoutcast 7.html body. */
@RunWith(RobolectricTestRunner.class)
public class MetadataLoadTaskTest
{
    @Test
    public void goodBodyGivesEachFieldInItsPlace()
    {
        // Everything after the sixth comma is the title, commas included, so "Artist, Song, Live"
        // stays whole. The head's meta tag and the trailing newline do not get in the way.
        TrackInfo2 info = MetadataLoadTask.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,7,50,5,128,Artist, Song, Live</body></html>\n");
        assertEquals("3 1 7 50 5 128 Artist, Song, Live", info.currentListeners + " " + info.streamStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate + " "
                + info.getSongTitle());
    }

    @Test
    public void shortOrNonNumericBodyGivesEmpty()
    {
        // Six fields with no title, a word where a number belongs, and a body with no commas each
        // give the same empty instance.
        assertSame(TrackInfo2.empty(), MetadataLoadTask.parse("<html><body>3,1,7,50,5,128</body></html>"));
        assertSame(TrackInfo2.empty(), MetadataLoadTask.parse("<html><body>3,1,seven,50,5,128,Song</body></html>"));
        assertSame(TrackInfo2.empty(), MetadataLoadTask.parse("<html><body>Not found</body></html>"));
    }
}
