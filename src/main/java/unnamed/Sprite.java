/*
 * Holds one animation set read from a stream: parts map to images and module banks, frames list
 * placed parts, and sequences list frame and duration pairs. load must run first; update advances
 * the current sequence by one tick, and draw renders the current frame by cutting module
 * rectangles out of GameCanvas.modData and blitting them from GameCanvas images. release drops all
 * tables, and load must run again before further use.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
	
	/**
	 * Parallel per-part tables: an image id (-1 means the part is skipped) and the modData bank
	 * holding its modules.
	 */
	public short[] partImageIds;
	public short[] partBanks;

	/**
	 * Each sequence stores frame id and duration pairs, so its array is twice its length.
	 */
	public short[][] frameSequences;
	public byte[] sequenceLengths;
	public byte[] sequenceInfo;
    
	/**
	 * Five shorts per placed part: part index, module index, flip bits, x offset and y offset.
	 */
	public short[][] frameParts;
	/**
	 * Four values per frame, stored at frameId*4, as in frameSizes and frameFlags.
	 */
	public short[] frameRects;
	public short[] frameSizes;
	public byte[] frameFlags; 
    
	// Current sequence
	public int frameTimer;
	public int currentSequence;
	public int currentFrame;
	/**
	 * Sequence entered when the current one runs past its last frame.
	 */
	public int nextSequence;
	public int currentFrameId;
    
    /**
     * Reads, in order, a byte part count with two int16 per part, an int16 frame count with
     * per-frame parts, rects, sizes and four flag bytes, then an int16 sequence count with a byte
     * length, its pairs and seven info bytes each.
     */
    public final void load(InputStream is) throws Exception {
		int count, j, k, l;
		
		// Load image-parts data (images / modules / parts for frame decomposition)
		count = GameCanvas.readByte(is);
		partImageIds = new short[count];
		partBanks = new short[count];
		
		for (j = 0; j < count; j++) {
			partImageIds[j] = (short) GameCanvas.readInt16(is);
			partBanks[j] = (short) GameCanvas.readInt16(is);
		}
	
		// Load animation frames
		count = GameCanvas.readInt16(is);

		frameRects = new short[4 * count];
		frameSizes = new short[4 * count];
		frameFlags = new byte[4 * count];
		frameParts = new short[count][];
		
		for (k = 0; k < count; k++) {
			j = GameCanvas.readByte(is);
			frameParts[k] = new short[5 * j];
			
			for (l = 0; l < 5 * j; l++) {
				frameParts[k][l] = (short) GameCanvas.readInt16(is);
			}
			
			for (l = 0; l < 4; l++) {
				frameRects[(k << 2) + l] = (short) GameCanvas.readInt16(is);
			}
			
			for (l = 0; l < 4; l++) {
				frameSizes[(k << 2) + l] = (short) GameCanvas.readInt16(is);
			}
			
			GameCanvas.readFully(is, frameFlags, (k << 2), 4);
		}

		// Now load animation sequences
		count = GameCanvas.readInt16(is);

		sequenceLengths = new byte[count];
		frameSequences = new short[count][];
		sequenceInfo = new byte[7 * count];
		
		for (k = 0; k < count; k++) {
			j = GameCanvas.readByte(is);
			sequenceLengths[k] = (byte) j;
			frameSequences[k] = new short[j * 2];
			int infoBase = k * 7;
			
			for (l = 0; l < (j * 2); l++) {
				frameSequences[k][l] = (short) GameCanvas.readInt16(is);
			}
			
			for (l = 0; l < 7; l++) {
				sequenceInfo[infoBase + l] = (byte) is.read();
			}
		}                    
    }
	
	/**
	 * Returns -1 for an out-of-range sequence or frame; the 0xffff mask keeps ids non-negative.
	 */
	public final int getFrameId(int sequence, int frame) {
		if (sequence < 0 || sequence >= sequenceLengths.length) {
			return -1;
		}
	
		if (frame < 0 || frame >= sequenceLengths[sequence]) {
			return -1;
		}
			
		return frameSequences[sequence][(frame << 1) + 0] & 0xffff;
    }
    
    /**
     * Example: with a duration of 3, the calls after setSequence bring the timer to 1, 2 and 3,
     * and the third advances the frame. Past the last frame, nextSequence is entered; if it equals
     * the current sequence, setSequence returns early and the frame reset below restarts the loop.
     */
    public final void update() {
		frameTimer++;
		
		// A negative sequence or frame stops the animation while the timer still counts.
		if (currentSequence < 0 || currentFrame < 0) {
			return;
		}
						
		if (frameTimer < frameSequences[currentSequence][(currentFrame << 1) + 1]) {
			return;
		}
		
		currentFrame++;
		if (currentFrame > (sequenceLengths[currentSequence] - 1)) {
			setSequence(nextSequence, false);
			currentFrame = 0;
		}
		
		currentFrameId = getFrameId(currentSequence, currentFrame);
		frameTimer = 0;      
	}
    
    /**
     * Returns true, changing nothing, when the sequence is unchanged and not forced; otherwise it
     * restarts at frame 0 and returns false.
     */
    public final boolean setSequence(int sequence, boolean force) {
		// Reset to first frame
		boolean resetting = (sequence != currentSequence);
		
		if (!resetting && !force) {
			return true;
		}

		currentSequence = sequence;
		currentFrame = 0;
		frameTimer = 0;
		currentFrameId = getFrameId(currentSequence, currentFrame);
		
		return false;
	}
		
	public final void draw(Graphics g, int x, int y, boolean fx) {
		drawFrame(g, x, y, fx, false, currentFrameId, partImageIds);
    }
    
    /**
     * When mirroring, the offset is negated and the part's drawn extent subtracted, so the part
     * reflects around x. Example: x 100, offset 5, width 10 draws at 105 unflipped and at 85
     * flipped.
     */
    public final void drawFrame(Graphics g, int x, int y, boolean fx, boolean fy, int frameId, short[] partImageIds) {
		short[] parts = frameParts[frameId];
		int j, part, moduleOffset;
		int partsLength = parts.length;
		
		for (j = 0; j < partsLength; j += 5) {
			part = (parts[j + 0] & 0xffff);
			
			if (partImageIds[part] == -1) {
				continue;
			}
			
			// Each module is four shorts, x, y, width and height, so the index is multiplied by 4.
			moduleOffset = (parts[j + 1] & 0xffff) << 2;
			int flip = (parts[j + 2] & 0xff);
			int px = (GameCanvas.modData[partBanks[part]][moduleOffset + 0] & 0xffff);
			int py = (GameCanvas.modData[partBanks[part]][moduleOffset + 1] & 0xffff);
			int pw = (GameCanvas.modData[partBanks[part]][moduleOffset + 2] & 0xffff);
			int ph = (GameCanvas.modData[partBanks[part]][moduleOffset + 3] & 0xffff);
			int tx = x; 
			int ty = y;
			
			if (fx) {
				flip ^= 1;
				// With the rotate bit set, the part's height spans x, so height replaces width
				// here.
				tx -= parts[j + 3] + (isRotated(flip) ? ph : pw);
			} else {
				tx += parts[j + 3];
			}
			
			if (fy) {
				flip ^= 2;
				ty -= parts[j + 4] + (isRotated(flip) ? pw : ph);
			} else {
				ty += parts[j + 4];
			}
			
			GameCanvas.drawImageRegion(tx, ty, pw, ph, px, py, GameCanvas.getImage(partImageIds[part]), g, flip);
		}
	}
	
    private static boolean isRotated(int flip) {
		return (flip & 4) != 0;		
	}    
	
	public final int getPartCount() {
		return partImageIds.length;
	}
	
	/**
	 * Nulls every table; draw or update before another load would fail.
	 */
	public final void release() {
		partImageIds = null;
		partBanks = null;
		frameSequences = null;
		sequenceLengths = null;
		sequenceInfo = null;
		frameParts = null;
		frameRects = null;
		frameSizes = null;
		frameFlags = null;
	}
}
