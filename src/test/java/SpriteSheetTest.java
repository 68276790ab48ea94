/*
 * Decodes the sheets /k21.hex, /k22.hex and /palette16.hex with SpriteSheet.getOrLoad under
 * different flag bits. It checks mirroring, the pick-table quarters in the static pixelBuffer,
 * recolouring, and how Game's cache keeps and drops sheets. The sheets come from the cache shared
 * with JobsTest, so a call may return a sheet an earlier test decoded. The pixel helper reads one
 * colour from frame 0 of a sheet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sheet decoder's mirroring, pick table and recolouring, and the sheet cache.
 */
public class SpriteSheetTest {

    static final int RED = 0xFF0000, GREY = 0x606060;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    static int pixel(String name, int flags, int x, int y) {
        int[] rgb = new int[1];
        SpriteSheet.getOrLoad(name, flags).frames[0].getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void mirroredFramesDecodeWithTheirPixelsAndOffsetsMirrored() {
        // The corner's red mark sits at its top left.
        assertEquals(RED, pixel("/k22.hex", 0x40, 0, 0));
        // Flag 0x20 moves the mark to x 11, 0x400 moves it to y 11, and both together move it to
        // (11, 11), so the frame is 12 by 12 and is mirrored along each axis.
        assertEquals(GREY, pixel("/k22.hex", 0x40, 11, 0));
        assertEquals(RED, pixel("/k22.hex", 0x60, 11, 0));
        assertEquals(RED, pixel("/k22.hex", 0x440, 0, 11));
        assertEquals(RED, pixel("/k22.hex", 0x460, 11, 11));
        assertEquals(GREY, pixel("/k22.hex", 0x460, 0, 0));
        // Card 6 is 10 wide at x 48, card 21 15 high at y 43.
        assertEquals(0, SpriteSheet.getOrLoad("/k21.hex", 0x2020).offsetX[6]);
        assertEquals(0, SpriteSheet.getOrLoad("/k21.hex", 0x4400).offsetY[21]);
    }

    @Test
    public void theTableFlagsFillTheFourQuartersOfThePickTable() {
        // Each flag set adds one of 0x20 and 0x400 to the mirroring of its quarter. With a row
        // stride of 116, x 35 on row 5 is inside card 4 (x 32-39, y 0-13). Column 21 lies in
        // 18-25, that span mirrored across 58 columns, and row 110 lies in 102-115, rows 0-13
        // mirrored across 116 rows.
        SpriteSheet.getOrLoad("/k21.hex", 0x1000);
        SpriteSheet.getOrLoad("/k21.hex", 0x2020);
        SpriteSheet.getOrLoad("/k21.hex", 0x4400);
        SpriteSheet.getOrLoad("/k21.hex", 0x8420);
        // Card 4 lies at x 32-39, y 0-13 of the quarter.
        assertEquals(SpriteSheet.modeTableA[4], SpriteSheet.pixelBuffer[58 + 35 + 5 * 116]);
        assertEquals(SpriteSheet.modeTableB[4], SpriteSheet.pixelBuffer[21 + 5 * 116]);
        assertEquals(SpriteSheet.modeTableC[4], SpriteSheet.pixelBuffer[58 + 35 + 110 * 116]);
        assertEquals(SpriteSheet.modeTableD[4], SpriteSheet.pixelBuffer[21 + 110 * 116]);
    }

    @Test
    public void tintGreyAndTheSharedPaletteRecolour() {
        // Config: tint scales 128, tint colour (255, 200, 0).
        assertEquals(0xFF6400, pixel("/k22.hex", 0x50, 0, 0));
        assertEquals(0xAF9430, pixel("/k22.hex", 0x50, 11, 11));
        assertEquals(0x252525, pixel("/k22.hex", 0x140, 0, 0));
        // /k42.hex swaps red and blue.
        assertEquals(0x0000FF, pixel("/k22.hex", 0x240, 0, 0));
        // A sheet with 16 colours of its own takes the 32 of /k42.hex.
        assertEquals(0x0000FF, pixel("/palette16.hex", 0x200, 0, 0));
    }

    @Test
    public void theCacheKeepsASheetByNameAndFlagsUntilItIsReleased() {
        // The upper-case name still finds the sheet later asked for as /k22.hex, and getOrLoad(1,
        // ...) gives the sheet that freeResources drops under the /k0 prefix.
        SpriteSheet corner = SpriteSheet.getOrLoad("/K22.hex", 0x40);
        SpriteSheet picture = SpriteSheet.getOrLoad(1, 0x40);
        assertSame(corner, SpriteSheet.getOrLoad("/k22.hex", 0x40));
        assertNotSame(corner, SpriteSheet.getOrLoad("/k22.hex", 0x60));
        // freeResources keeps the /k22.hex corner but drops the level picture, and only
        // releaseResources empties the whole cache.
        Game.freeResources();
        assertSame(corner, SpriteSheet.getOrLoad("/k22.hex", 0x40));
        assertNotSame(picture, SpriteSheet.getOrLoad("/k01.hex", 0x40));
        Game.releaseResources();
        assertNotSame(corner, SpriteSheet.getOrLoad("/k22.hex", 0x40));
    }
}
