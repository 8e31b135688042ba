package com.selsavio.ui;

import com.selsavio.cordage.util.CoreUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.eclipse.swt.graphics.ImageData;
import org.jetbrains.annotations.Nullable;

public class PNGAnimation {

//PNG / APNG chunk type codes
static public final int acTL = 0x6163544C;
static public final int fcTL = 0x6663544C;
static public final int fdAT = 0x66644154;
static public final int idAT = 0x49444154;
static public final int ihDR = 0x49484452;
static public final int ieND = 0x49454E44;
byte [] PNGHeader = new byte [8];
byte [] IHDR;
byte [] IEND;
byte [] ACTL;
byte [] FCTL;
byte [] FDAT;
byte [] IDAT;

APNGFrame[] frames;
byte[] fileData;
private Boolean isAPNG = false;
int numFrames = 0;

public PNGAnimation(String fileName) {
	this.fileData = CoreUtil.readFileFromJar(fileName);

	PNGHeader = Arrays.copyOfRange(fileData, 0, 8);
	// Parsing starts right after the 8-byte signature with frame index 0.
	processImageChunk(8,0);
}

public int getFrameNumbers() { return this.numFrames; }
public boolean isAnitmatedsPNG() { return this.isAPNG; }

@Nullable
public byte[] getChunk(int startPos, int type) {
	int offset = startPos;
	while (offset < fileData.length) {
		// A chunk is a 4-byte length, 4-byte type, data, then a 4-byte CRC, hence length plus 12.
		// For example, length 13 spans 25 bytes.
		int chunkSize = ByteBuffer.wrap(fileData, offset, 4).getInt();
		int chunkType = ByteBuffer.wrap(fileData, offset + 4, 4).getInt();
		if (chunkType == type)
			return Arrays.copyOfRange(fileData, offset, offset + chunkSize + 12);
		offset += chunkSize + 12;
	}//while
	return null;
}

public int getChunkSize(byte[] array) {
	return ByteBuffer.wrap(array, 0, 4).getInt() + 12;
}

public int getChunkType(byte[] array) {
	return ByteBuffer.wrap(array, 4, 4).getInt();
}

protected void processImageChunk(int startPos, int seq) {
    int offset = startPos;
    while (offset < fileData.length) {
        int t = ByteBuffer.wrap(fileData, offset + 4, 4).getInt();
        switch(t) {
        case ihDR:   IHDR = getChunk(offset, ihDR);
        	offset += getChunkSize(IHDR); break;
        case idAT:   IDAT = getChunk(offset, idAT);
        	// An IDAT adds to the frame created by the preceding fcTL; a plain PNG gets a single frame.
        	if (frames == null) {
        		numFrames = 1;
        		frames = new APNGFrame [numFrames];
        		frames[seq++] = new APNGFrame(0, 0);
        	}
        	frames[seq - 1].setImageData(IDAT);

        	offset += getChunkSize(IDAT);
        	break;
        case acTL:	ACTL = getChunk(offset, acTL);
		isAPNG = true;
		// The frame count is read from bytes 8 to 11 of the copied chunk, the first data field
		// after length and type.
		numFrames = ByteBuffer.wrap(ACTL, 8, 4).getInt();
		frames = new APNGFrame [numFrames];
        	offset += getChunkSize(ACTL); break;
        case fcTL:   FCTL =  getChunk(offset, fcTL);
			// The delay numerator and denominator are read from bytes 28 to 31 of the copied fcTL
			// chunk, two bytes each.
			int delayNum = ByteBuffer.wrap(FCTL, 28, 2).getShort() & 0xFFFF;
			int delayDen = ByteBuffer.wrap(FCTL, 30, 2).getShort() & 0xFFFF;
			long xOff = ByteBuffer.wrap(FCTL, 20, 4).getInt() & 0xFFFFFFFFL;
			long yOff = ByteBuffer.wrap(FCTL, 24, 4).getInt() & 0xFFFFFFFFL;
			// The frame is created here and seq is advanced; the following IDAT or fdAT chunks
			// fill it.
			frames[seq++] = new APNGFrame(xOff, yOff, delayNum, delayDen);
			// The frame gets its own header with the width and height from the fcTL chunk.
			byte[] frameHeader = Arrays.copyOf(IHDR, IHDR.length);
			System.arraycopy(FCTL, 12, frameHeader, 8, 8);
			int headerCrc = frames[seq - 1].computeCRC(4, frameHeader.length - 4, frameHeader);
			ByteBuffer.wrap(frameHeader, frameHeader.length - 4, 4).putInt(headerCrc);
			frames[seq - 1].setImageHeader(frameHeader);
        	offset += getChunkSize(FCTL); break;

        case fdAT:   FDAT = getChunk(offset, fdAT);
        	frames[seq - 1].setImageData(FDAT);
        	offset += getChunkSize(FDAT);
        	break;
        case ieND: IEND = getChunk(offset, ieND);
        	offset += getChunkSize(IEND); break;
        default:
        	int size = ByteBuffer.wrap(fileData, offset, 4).getInt();
        	offset = offset + size + 12;
        	break;
        }
    }//while

	// Each frame gets the same signature and end chunks, and the image header unless it has its
	// own, so it can be decoded as a standalone PNG.
	for (int i = 0; i < frames.length; i++) {
		frames[i].setPNGHeader(this.PNGHeader);
		frames[i].setImageEnd(this.IEND);
		if (frames[i].imageHeaderchunk == null)
			frames[i].setImageHeader(this.IHDR);
	}
}

public APNGFrame getFrame(int idx) {
	// Only the upper bound is checked; a negative index reaches the array and throws.
	if (idx < numFrames)
		return frames[idx];
	else
		return null;
}

public class APNGFrame {
	public long xOffset;
	public long yOffset;
	public int delayNum;
	public int delayDen;
	private byte[] pngHeaderChunk;
	private byte[] imageHeaderchunk;
	private byte[] imageDataChunk;
	private byte[] imageEndChunk;

	public APNGFrame (long xOffset, long yOffset, int delayNum, int delayDen) {
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.delayNum = delayNum;
		this.delayDen = delayDen;
	}

	public APNGFrame (int delayNum, int delayDen) {
		this(0L, 0L, delayNum, delayDen);
	}

	public void setImageData(byte[] idx) {
		byte[] previous = this.imageDataChunk;
		int type = ByteBuffer.wrap(idx, 4, 4).getInt();
		// If this is just a regular IDAT Chunk
		if (type == idAT)
			this.imageDataChunk = idx;
		// If this is a FDAT chunk.
		else if (type == fdAT) {
			//Repackage the fdAT chunk as an IDAT chunk: new length, IDAT type,
			//no sequence number, and a recomputed CRC.
			byte[] idatValue = ByteBuffer.allocate(4).putInt(idAT).array();

			// Get the size of the data
			int size = ByteBuffer.wrap(idx,0,4).getInt();

			//New length: 4 bytes less, since the seq. number is removed
			byte[] lengthValue = ByteBuffer.allocate(4).putInt(size - 4).array();

			//make room in array for the new chunk (remove 4 bytes for sequence number)
			this.imageDataChunk = new byte [size + 12 - 4];

			// Start writing the data to the new array

			//Set the byte size
			int i=0;
			int j=0;

			//Replace the length
			while (i < 4) {
				imageDataChunk[j] = lengthValue[i];
				i++;
				j++;
			}

			//Add the idAT chunk type
			i=0;
			while (i < 4) {
				imageDataChunk[j] = idatValue[i];
				i++;
				j++;
			}


			//Add in the frame data
			i=12;

			// Don't add in the last 4 bytes - that's the CRC
			while (i < (size + 12 - 4)) {
				this.imageDataChunk[j] = idx[i];
				i++;
				j++;
			}

			//Add in new CRC
			int crc = this.computeCRC(4,j,this.imageDataChunk);
			byte[] crcArray = ByteBuffer.allocate(4).putInt(crc).array();
			//Set the byte size
			i=0;
			while (i < 4) {
				this.imageDataChunk[j] = crcArray[i];
				i++;
				j++;
			}

		} //if (type == fdAT)
		// Data chunks of the same frame are kept one after another.
		if (previous != null && this.imageDataChunk != previous) {
			byte[] joined = Arrays.copyOf(previous, previous.length + this.imageDataChunk.length);
			System.arraycopy(this.imageDataChunk, 0, joined, previous.length, this.imageDataChunk.length);
			this.imageDataChunk = joined;
		}
	}//public void setImageData

	public void setPNGHeader(byte[] pngHeader) { this.pngHeaderChunk = pngHeader;}
	public void setImageEnd(byte[] end) { this.imageEndChunk = end; }
	public void setImageHeader(byte[] iHeader) { this.imageHeaderchunk = iHeader; }

	int computeCRC (int start, int stop, byte[] reference) {
		int crc = 0xFFFFFFFF;
		for (int i = start; i < stop; i++) {
			// look up correct position on precomputeCRC table and update
			int index = (crc ^ reference[i]) & 255;
			// The mask clears bits that the sign extension of >> copies in, making it an unsigned
			// shift.
			crc = PNGAnimation.CRC_TABLE[index] ^ (crc >> 8) & 0xFFFFFF ;
		}
		crc ^= 0xFFFFFFFF;
		return crc;
	}

	public int getDelay() {
		// In hundredths of a second. A zero or negative part falls back to 6.
		if (delayDen > 0 && delayNum > 0)
			return (delayNum * 100 / delayDen);
		else
			return 6;

	}

	public ImageData getImageData() {
		int size = this.pngHeaderChunk.length + this.imageHeaderchunk.length +
				this.imageDataChunk.length + this.imageEndChunk.length;
		byte[] buffer = new byte[size];


		int maxiSize = Math.max(Math.max(this.pngHeaderChunk.length,this.imageHeaderchunk.length),
				Math.max(this.imageDataChunk.length,this.imageEndChunk.length));

		// One pass copies all four parts into consecutive regions, each offset by the lengths of
		// those before it.
		for (int i=0; i < maxiSize; i++) {
			if (i < this.pngHeaderChunk.length)
				buffer[i] = this.pngHeaderChunk[i];
			if (i < this.imageHeaderchunk.length)
				buffer[i+this.pngHeaderChunk.length]= this.imageHeaderchunk[i];
			if (i < this.imageDataChunk.length)
				buffer[i+this.pngHeaderChunk.length + this.imageHeaderchunk.length] = this.imageDataChunk[i];
			if (i < this.imageEndChunk.length)
				buffer[i+this.pngHeaderChunk.length + this.imageHeaderchunk.length  + this.imageDataChunk.length] = this.imageEndChunk[i];
		 }

		ByteArrayInputStream stream = new ByteArrayInputStream (buffer);
		return new ImageData(stream);
	}

}

/**
*  table of CRCs of all 8-bit messages. */
static final int[] CRC_TABLE = new int[256];

/**
* compute and put the table of CRCs of all 8-bit messages. */
static {
//compute the table once...
for (int n = 0; n < 256; n++) {
	PNGAnimation.CRC_TABLE[n]  = n;
	for (int k = 0; k < 8; k++) {
		if ((PNGAnimation.CRC_TABLE[n] & 1) == 0) {
			// The mask turns >> into an unsigned shift so negative table entries do not keep their
			// sign bit.
			PNGAnimation.CRC_TABLE[n] = (PNGAnimation.CRC_TABLE[n] >> 1 & 0x7FFFFFFF );
		}
		else {
			PNGAnimation.CRC_TABLE[n] = (0xedb88320 ^ PNGAnimation.CRC_TABLE[n] >> 1 & 0x7FFFFFFF);
		}
	}
}
}

public void processImage (String path) throws IOException {
	this.fileData = CoreUtil.readFileFromJar(path);
	PNGHeader = Arrays.copyOfRange(fileData, 0, 8);

}

public static void main (String[] args) {
	new PNGAnimation("/com/selsavio/images/16x16 Spinner Transparent.png");
}//main

}//class
