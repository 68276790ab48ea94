/*
 * Loads a sprite resource into frame Images plus per-frame draw offsets. The resource holds a
 * header, a palette, a frame table and per-frame pixel rows. load wraps each frame's rows in
 * chunks copied from Game.imageTemplate, together with a palette, lengths and checksums, so
 * Image.createImage can decode them. Style flags choose a palette substitution (grayscale, tint or
 * a fixed palette resource), horizontal or vertical flips, and optionally one of four value tables
 * stamped into a shared pixel buffer wherever a frame pixel is nonzero. getOrLoad caches sheets in
 * Game's arrays by lowercased name and flags.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Sprite frame management and basic image drawing.
 *
 */
public final class SpriteSheet {

    /**
     * One entry per frame, left null for frames with zero width or height, or when loading stops
     * early.
     */
    public Image[] frames;

    /**
     * Signed position of each frame inside the sheet's width by height box; drawFrame adds them,
     * and flips mirror them.
     */
    public byte[] offsetX, offsetY;

    public int width, height;

    public int[] activeTable = null;

    public SpriteSheet(int styleFlags, String resourceName) {
        load(styleFlags, resourceName);
    }

    // Per-frame values written into the shared pixel buffer where a frame has opaque pixels
    public static final int[] modeTableA = new int[] {
        20, 20, 84, 148, 1, 1, 65, 129, 18, 18, 82, 146, 4, 4, 68, 132, 13, 13, 77, 141, 6, 6, 70, 134, 21, 22, 0, 0
    };
    public static final int[] modeTableB = new int[] {
        20, 20, 84, 148, 5, 5, 69, 133, 12, 12, 76, 140, 9, 9, 73, 137, 14, 14, 78, 142, 11, 11, 75, 139, 21, 22, 0, 0
    };
    public static final int[] modeTableC = new int[] {
        3, 3, 67, 131, 17, 17, 81, 145, 2, 2, 66, 130, 15, 15, 79, 143, 10, 10, 74, 138, 6, 6, 70, 134, 21, 22, 0, 0
    };
    public static final int[] modeTableD = new int[] {
        3, 3, 67, 131, 19, 19, 83, 147, 7, 7, 71, 135, 16, 16, 80, 144, 8, 8, 72, 136, 11, 11, 75, 139, 21, 22, 0, 0
    };

    // Color tint scales and offsets taken from the config bytes
    public static final int redScale = GameCanvas.lookup(22) & 0xFF;
    public static final int greenScale = GameCanvas.lookup(23) & 0xFF;
    public static final int blueScale = GameCanvas.lookup(24) & 0xFF;

    /**
     * Pre-scaled by 256 so it adds directly to an 8.8 channel times the scale before the shift by
     * 16. With redScale 192 and config byte 40, the offset is 64*40*256 = 655360, so channel 0
     * maps to 10 and channel 255 maps to (65280*192 + 655360) >> 16 = 201.
     */
    public static final int redOffset = (256 - redScale) * (GameCanvas.lookup(25) & 0xFF) * 256;
    public static final int greenOffset = (256 - greenScale) * (GameCanvas.lookup(26) & 0xFF) * 256;
    public static final int blueOffset = (256 - blueScale) * (GameCanvas.lookup(27) & 0xFF) * 256;

    /**
     * Shared by all sheets, sized by the first sheet that uses a value table (width*height*4
     * bytes) and never resized afterwards.
     */
    public static byte[] pixelBuffer;

    /**
     * Convert palette colors based on the mode.
     */
    public final byte[] convertPalette(int mode, byte[] data) {
        // The entry count sits at byte 3 and a value of 0 means 256 entries; the RGB triples start
        // at byte 4.
        int count = data[3] & 0xFF;
        if (count == 0) {
            count = 256;
        }

        byte[] result = new byte[count * 3];
        System.arraycopy(data, 4, result, 0, result.length);

        for (int i = 0; i < result.length / 3; i++) {
            // Each channel is moved to 8.8 fixed point, so the products below shift back down by
            // 16.
            int r = (result[(i * 3) + 0] & 0xFF) << 8;
            int g = (result[(i * 3) + 1] & 0xFF) << 8;
            int b = (result[(i * 3) + 2] & 0xFF) << 8;

            switch (mode) {
                case 16: {
                    r *= redScale;
                    g *= greenScale;
                    b *= blueScale;
                    result[(i * 3) + 0] = (byte) ((r + redOffset) >> 16);
                    result[(i * 3) + 1] = (byte) ((g + greenOffset) >> 16);
                    result[(i * 3) + 2] = (byte) ((b + blueOffset) >> 16);
                    break;
                }
                case 256: {
                    // The weights add up to 127, so white gives 65280*127 >> 16 = 126. Modes other
                    // than 16 and 256 leave the copied colors unchanged.
                    int gray = r * 38 + g * 75 + b * 14;
                    result[(i * 3) + 0] = (byte) (gray >> 16);
                    result[(i * 3) + 1] = (byte) (gray >> 16);
                    result[(i * 3) + 2] = (byte) (gray >> 16);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Horizontally flip the pixel rows (each row is preceded by one filter byte).
     */
    public final int flipHorizontal(byte[] buf, int offset, int stride, int rows) {
        // Each row is stride+1 bytes, and the leading filter byte is skipped. For stride 5,
        // halfStride is 1, so two swaps run (pixels 0 with 4, 1 with 3) and the middle pixel
        // stays. The returned 8 moves the caller to the next 8-byte tail variant.
        int adjusted = offset + 1;
        int halfStride = stride / 2 - 1;
        for (int row = rows - 1; row >= 0; row--) {
            int right = adjusted - 1 + stride;
            int left = adjusted;
            for (int count = halfStride; count >= 0; count--) {
                byte tmp = buf[left];
                buf[left++] = buf[right];
                buf[right--] = tmp;
            }
            adjusted += stride + 1;
        }

        return 8;
    }

    /**
     * Vertically flip the pixel rows (each row is preceded by one filter byte).
     */
    public final int flipVertical(byte[] buf, int offset, int stride, int rows) {
        int adjusted = offset + 1;
        int aligned = adjusted;
        // Starts at the first pixel of the last row, so row k swaps with row rows-1-k; with an odd
        // row count the middle row is untouched.
        int remaining = adjusted + (stride + 1) * (rows - 1);
        int halfRows = rows / 2;
        for (int i = halfRows - 1; i >= 0; i--) {
            int top = aligned;
            int bottom = remaining;
            int count = stride - 1;
            while (count >= 0) {
                byte tmp = buf[top];
                buf[top++] = buf[bottom];
                buf[bottom++] = tmp;
                count--;
            }
            aligned = aligned + stride + 1;
            remaining = remaining - stride - 1;
        }

        return 8;
    }

    /**
     * Load and decode the sprite sheet resource.
     */
    public final void load(int styleFlags, String resourceName) {
        // Any exception while loading stops decoding silently; frames built before it keep their
        // images and the rest stay null.
        try {
            byte[] overridePalette = null;
            InputStream input = Game.instance.getClass().getResourceAsStream(resourceName);

            // The first two bytes give the length of the rest of the resource, low byte first.
            byte[] bytes = new byte[input.read() & 0xFF | (input.read() << 8)];
            readFully(input, bytes);
            input.close();
            byte header = bytes[0];
            boolean canFlipX = (header & 0x20) == 32;
            this.width = bytes[1] & 0xFF;
            this.height = bytes[2] & 0xFF;
            boolean canFlipY = (header & 0x40) == 64;

            // Later checks overwrite earlier ones: the 0x200 palette file wins over the 0x10 tint,
            // which wins over 0x100 grayscale. Among the tables, 0x8000 wins.
            if ((styleFlags & 0x100) > 0) {
                overridePalette = this.convertPalette(256, bytes);
            }

            if ((styleFlags & 0x10) > 0) {
                overridePalette = this.convertPalette(16, bytes);
            }

            if ((styleFlags & 0x1000) > 0) {
                this.activeTable = modeTableA;
            }

            if ((styleFlags & 0x2000) > 0) {
                this.activeTable = modeTableB;
            }

            if ((styleFlags & 0x4000) > 0) {
                this.activeTable = modeTableC;
            }

            if ((styleFlags & 0x8000) > 0) {
                this.activeTable = modeTableD;
            }

            if ((styleFlags & 0x200) > 0) {
                overridePalette = Game.readResource("/k42.hex");
            }

            boolean hasPaletteBlock = (header & 0x80) != 0;
            int paletteBytes = (bytes[3] & 0xFF) * 3;
            // Three bytes per entry; a count of 0 means 256 entries, or 768 bytes.
            int ownPaletteSize = paletteBytes != 0 ? paletteBytes : 768;
            int paletteSize = overridePalette != null ? overridePalette.length : ownPaletteSize;

            // Eight template bytes, then the palette, then four checksum bytes; bytes 2 and 3 are
            // overwritten with the palette length, big-endian.
            byte[] masterPalette = new byte[12 + paletteSize];
            System.arraycopy(Game.imageTemplate, 61, masterPalette, 0, 8);

            masterPalette[2] = (byte) (paletteSize >> 8 & 0xFF);
            masterPalette[3] = (byte) (paletteSize & 0xFF);
            if (overridePalette == null) {
                // The sheet's own palette is copied with the four bytes that follow it in the
                // resource. An override palette instead gets a checksum computed by Game.checksum.
                System.arraycopy(bytes, 4, masterPalette, 8, paletteSize + 4);
            } else {
                System.arraycopy(overridePalette, 0, masterPalette, 8, paletteSize);
                this.writeInt(masterPalette, 8 + paletteSize, Game.checksum(4, 8 + paletteSize, masterPalette));
            }

            // The frame table sits after the sheet's own palette block only when header bit 0x80 is
            // set; an override palette does not move it.
            int frameIndex = 4 + (hasPaletteBlock ? ownPaletteSize + 4 : 0);
            this.frames = new Image[bytes[frameIndex++]];
            this.offsetX = new byte[this.frames.length];
            this.offsetY = new byte[this.frames.length];

            for (int i = 0; i < this.frames.length; i++) {
                this.offsetX[i] = bytes[frameIndex++];
                int frameWidth = bytes[frameIndex++] & 0xFF;
                // A zero-width record is still four bytes long (offsetX, width, offsetY, height)
                // and has no pixel data.
                if (frameWidth == 0) {
                    frameIndex += 2;
                    continue;
                }

                this.offsetY[i] = bytes[frameIndex++];
                int frameHeight = bytes[frameIndex++] & 0xFF;
                // Each row is a filter byte plus one byte per pixel: width 10 and height 4 give 44
                // bytes.
                int dataSize = (frameWidth + 1) * frameHeight;

                if (frameHeight == 0) {
                    continue;
                }

                // Assemble an image file from the template chunks, the palette and this frame's pixel data
                int headerSize = 29;
                // Besides the pixel rows, this counts 29 template header bytes and the palette
                // block. It adds 4 length bytes, 7 template bytes and 4 bytes of data length with
                // its complement. The final 24 also covers 8 tail bytes and 12 closing template
                // bytes.
                int headerLength = headerSize + masterPalette.length + 4 + 7 + 4 + 24;
                headerLength += dataSize;

                boolean hasExtraChunk = (styleFlags & 0x40) == 0;
                if (hasExtraChunk) {
                    headerLength += 13;
                }

                byte[] frameData = new byte[headerLength];

                // Skips the header and the four-byte checksum written right after it.
                int pos = headerSize + 4;
                int headerpos = 0;
                System.arraycopy(Game.imageTemplate, headerpos, frameData, headerpos, headerSize);

                headerpos = 18;
                // Width goes into bytes 18 and 19 and height into 22 and 23, big-endian; then the
                // header checksum is stored at byte 29.
                frameData[headerpos++] = (byte) (frameWidth >> 8 & 0xFF);
                frameData[headerpos++] = (byte) (frameWidth & 0xFF);
                headerpos += 2;
                frameData[headerpos++] = (byte) (frameHeight >> 8 & 0xFF);
                frameData[headerpos++] = (byte) (frameHeight & 0xFF);
                this.writeInt(frameData, headerSize, Game.checksum(12, headerSize, frameData));

                System.arraycopy(masterPalette, 0, frameData, pos, masterPalette.length);

                pos += masterPalette.length;
                if (hasExtraChunk) {
                    System.arraycopy(Game.imageTemplate, 29, frameData, pos, 13);
                    pos += 13;
                }

                headerpos = dataSize + 11;
                // Stores dataSize + 11, for example 55 for 44 bytes of pixel rows.
                this.writeInt(frameData, pos, headerpos);

                pos += 4;
                System.arraycopy(Game.imageTemplate, 42, frameData, pos, 7);

                pos += 7;
                headerpos = dataSize;
                // The data length, low byte first, is followed by its ones' complement: 44 gives
                // 2C 00 D3 FF.
                frameData[pos++] = (byte) (headerpos & 0xFF);
                frameData[pos++] = (byte) (headerpos >> 8 & 0xFF);
                frameData[pos++] = (byte) ((headerpos ^ 0xFFFF) & 0xFF);
                frameData[pos++] = (byte) (((headerpos ^ 0xFFFF) >> 8) & 0xFF);

                int endPos = pos + headerpos;
                int pixelIndex = pos;
                System.arraycopy(bytes, frameIndex, frameData, pos, headerpos);

                frameIndex += headerpos;
                headerpos = 0;
                // The resource stores one 8-byte tail per orientation it supports: unflipped, then
                // X-flipped, Y-flipped and both-flipped when present. headerpos picks the variant:
                // X alone 8, Y alone 8 (or 16 if X is supported), both 24. The index then advances
                // past all tailSize bytes.
                int tailSize = 8;
                if (canFlipX) {
                    tailSize += 8;
                    if ((styleFlags & 0x20) != 0) {
                        headerpos += this.flipHorizontal(frameData, pos, frameWidth, frameHeight);
                        // Mirrors the offset: sheet width 32, offset 4 and frame width 10 give 18.
                        this.offsetX[i] = (byte) (this.width - this.offsetX[i] - frameWidth);
                    }
                }

                if (canFlipY) {
                    tailSize += 8;
                    if ((styleFlags & 0x400) != 0) {
                        headerpos += this.flipVertical(frameData, pos, frameWidth, frameHeight) + (canFlipX ? 8 : 0);
                        this.offsetY[i] = (byte) (this.height - this.offsetY[i] - frameHeight);
                    }

                    if (canFlipX) {
                        tailSize += 8;
                    }
                }

                frameIndex += headerpos;
                System.arraycopy(bytes, frameIndex, frameData, endPos, 8);
                frameIndex += tailSize - headerpos;
                endPos += 8;
                System.arraycopy(Game.imageTemplate, 49, frameData, endPos, 12);
                endPos += 12;

                if (this.activeTable != null) {
                    int index = this.activeTable[i];

                    if (pixelBuffer == null) {
                        pixelBuffer = new byte[this.width * this.height * 4];
                    }

                    // The buffer is 2*width columns by 2*height rows. An unflipped X goes to the
                    // right half and a Y flip to the bottom half, so each flip combination lands
                    // in its own quadrant.
                    int rowStride = this.width << 1;
                    pos = this.offsetX[i] + this.offsetY[i] * rowStride;

                    if ((styleFlags & 0x20) == 0) {
                        pos += this.width;
                    }

                    if ((styleFlags & 0x400) != 0) {
                        pos += this.height * rowStride;
                    }

                    // Column 0 of each row is the filter byte, which is skipped; pixelIndex walks
                    // the frame's rows after any flip.
                    for (int r = 0; r < frameHeight; r++) {
                        for (int c = 0; c < frameWidth + 1; c++) {
                            if (c > 0) {
                                if (frameData[pixelIndex] != 0) {
                                    pixelBuffer[pos] = (byte) index;
                                }

                                pos++;
                            }

                            ++pixelIndex;
                        }

                        // Moves pos to the next buffer row at the frame's left edge.
                        pos += rowStride - frameWidth;
                    }
                }

                this.frames[i] = Image.createImage(frameData, 0, frameData.length);
            }

        } catch (Exception exception) {
        }

        System.gc();

    }

    /**
     * Read up to length bytes from input into buf at offset, stopping at the end of the stream.
     */
    public static final void readFullyRange(InputStream input, byte[] buf, int offset, int length) {
        try {
            int inp;
            // Stops at end of stream or once length bytes have been read; a read error ends
            // quietly with whatever was filled.
            while ((inp = input.read(buf, offset, length)) != -1 && (length -= inp) > 0) {
                offset += inp;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Read buf.length bytes from input into buf.
     */
    public static final void readFully(InputStream input, byte[] buf) {
        readFullyRange(input, buf, 0, buf.length);
    }

    /**
     * Writes value big-endian into four bytes.
     */
    private void writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) (value >> 24);
        buf[pos++] = (byte) (value >> 16);
        buf[pos++] = (byte) (value >> 8);
        buf[pos] = (byte) value;
    }

    /**
     * Render a single sprite frame.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y) {
        // Draws from the top-left corner of the frame's image after adding its stored offsets; a
        // frame with no image draws nothing.
        x += this.offsetX[frame];
        if (frame >= this.frames.length || this.frames[frame] == null) {
            return;
        }
        y += this.offsetY[frame];
        g.drawImage(this.frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static final SpriteSheet getOrLoad(String name, int styleFlags) {
        SpriteSheet sheet = null;

        try {

            // The name is lowercased before both the lookup and the load. A new sheet is stored at
            // the old array length, so growSpriteCache must have made room for that index.
            if ((sheet = Game.findSprite(name = name.toLowerCase(), styleFlags)) == null) {
                int slot = Game.spriteNames.length;
                Game.growSpriteCache(slot);
                Game.spriteNames[slot] = name.toLowerCase();
                Game.sprites[slot] = sheet = new SpriteSheet(styleFlags, name);
                Game.spriteFlags[slot] = styleFlags;
            }

        } catch (Exception exception) {
        }

        return sheet;
    }

    public static final SpriteSheet getOrLoad(String name) {
        return getOrLoad(name, 0);
    }

    public static final SpriteSheet getOrLoad(int index, int styleFlags) {
        // Builds names such as "/k07.hex" for 7 and "/k42.hex" for 42.
        String value = new StringBuffer()
                .append("/k")
                .append(index < 10 ? "0" : "")
                .append(index)
                .append(".hex")
                .toString();

        return getOrLoad(value, styleFlags);
    }

}
