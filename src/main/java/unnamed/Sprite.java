package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
	
	public short[] partImageIds;
	public short[] partBanks;

	public short[][] frameSequences;
	public byte[] sequenceLengths;
	public byte[] sequenceInfo;
    
	public short[][] frameParts;
	public short[] frameRects;
	public short[] frameSizes;
	public byte[] frameFlags; 
    
	// Current sequence
	public int frameTimer;
	public int currentSequence;
	public int currentFrame;
	public int nextSequence;
	public int currentFrameId;
    
    /**
     * Reads parts, then frames, then sequences in this fixed order. Each count is a byte or int16,
     * and all values are int16 except flags and info.
     */
    public final void load(InputStream is) throws Exception {
		int i, j, k, l;
		
		// Load image-parts data (images / modules / parts for frame decomposition)
		i = GameCanvas.readByte(is);
		partImageIds = new short[i];
		partBanks = new short[i];
		
		for (j = 0; j < i; j++) {
			partImageIds[j] = (short) GameCanvas.readInt16(is);
			partBanks[j] = (short) GameCanvas.readInt16(is);
		}
	
		// Load animation frames
		i = GameCanvas.readInt16(is);

		frameRects = new short[4 * i];
		frameSizes = new short[4 * i];
		frameFlags = new byte[4 * i];
		frameParts = new short[i][];
		
		for (k = 0; k < i; k++) {
			j = GameCanvas.readByte(is);
			// Each part is 5 shorts: part index, module index, flip, x offset and y offset.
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
		i = GameCanvas.readInt16(is);

		sequenceLengths = new byte[i];
		frameSequences = new short[i][];
		sequenceInfo = new byte[7 * i];
		
		for (k = 0; k < i; k++) {
			j = GameCanvas.readByte(is);
			sequenceLengths[k] = (byte) j;
			// Entries are pairs of frame id and duration in ticks.
			frameSequences[k] = new short[j * 2];
			int infoBase = k * 7;
			
			for (l = 0; l < (j * 2); l++) {
				frameSequences[k][l] = (short) GameCanvas.readInt16(is);
			}
			
			for (l = 0; l < 7; l++) {
				// read() yields -1 at end of stream, and that is stored as byte -1 without error.
				sequenceInfo[infoBase + l] = (byte) is.read();
			}
		}                    
    }
	
	public final int getFrameId(int sequence, int aframe) {
		if (sequence < 0 || sequence >= sequenceLengths.length) {
			return -1;
		}
	
		if (aframe < 0 || aframe >= sequenceLengths[sequence]) {
			return -1;
		}
			
		return frameSequences[sequence][(aframe << 1) + 0] & 0xffff;
    }
    
    public final void update() {
		// The timer advances even while no sequence is active.
		frameTimer++;
		
		if (currentSequence < 0 || currentFrame < 0) {
			return;
		}
						
		if (frameTimer < frameSequences[currentSequence][(currentFrame << 1) + 1]) {
			return;
		}
		
		currentFrame++;
		if (currentFrame > (sequenceLengths[currentSequence] - 1)) {
			// If nextSequence is the current one, setSequence does nothing and resetting the frame
			// makes the sequence loop.
			setSequence(nextSequence, false);
			currentFrame = 0;
		}
		
		currentFrameId = getFrameId(currentSequence, currentFrame);
		frameTimer = 0;      
	}
    
    public final boolean setSequence(int aseq, boolean force) {
		// Reset to first frame
		boolean resetting = (aseq != currentSequence);
		
		// Returns true when nothing changed and false after switching.
		if (!resetting && !force) {
			return true;
		}

		currentSequence = aseq;
		currentFrame = 0;
		frameTimer = 0;
		currentFrameId = getFrameId(currentSequence, currentFrame);
		
		return false;
	}
		
	public final void draw(Graphics g, int x, int y, boolean fx) {
		drawFrame(g, x, y, fx, false, currentFrameId, partImageIds);
    }
    
    public final void drawFrame(Graphics g, int x, int y, boolean fx, boolean fy, int frameId, short[] partImageIds) {
		short[] parts = frameParts[frameId];
		int j, k, l;
		int i = parts.length;
		
		for (j = 0; j < i; j += 5) {
			k = (parts[j + 0] & 0xffff);
			
			if (partImageIds[k] == -1) {
				continue;
			}
			
			// Each module takes four entries in modData: x, y, w, h.
			l = (parts[j + 1] & 0xffff) << 2;
			int aflip = (parts[j + 2] & 0xff);
			int px = (GameCanvas.modData[partBanks[k]][l + 0] & 0xffff);
			int py = (GameCanvas.modData[partBanks[k]][l + 1] & 0xffff);
			int pw = (GameCanvas.modData[partBanks[k]][l + 2] & 0xffff);
			int ph = (GameCanvas.modData[partBanks[k]][l + 3] & 0xffff);
			int tx = x; 
			int ty = y;
			
			if (fx) {
				aflip ^= 1;
				// With bit 4 set the region is rotated, so width and height swap when offsetting
				// the flipped part.
				tx -= parts[j + 3] + (isMirrored(aflip) ? ph : pw);
			} else {
				tx += parts[j + 3];
			}
			
			if (fy) {
				aflip ^= 2;
				ty -= parts[j + 4] + (isMirrored(aflip) ? pw : ph);
			} else {
				ty += parts[j + 4];
			}
			
			GameCanvas.drawImageRegion(tx, ty, pw, ph, px, py, GameCanvas.getImage(partImageIds[k]), g, aflip);
		}
	}
	
    private static boolean isMirrored(int flip) {
		return (flip & 4) != 0;		
	}    
	
	public final int getPartCount() {
		return partImageIds.length;
	}
	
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
