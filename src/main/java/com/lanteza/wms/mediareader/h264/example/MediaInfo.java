/*
 * Command-line tool that prints what the parser finds. It parses the file with
 * QTUtils.parseQTMediaContainer, optionally giving the context a second reader so that large
 * tables load on demand. It then lists the top-level atom headers with a separate
 * RandomAccessFile, and prints movie data and each track's entries, codec records and table
 * excerpts. FileReader adapts a RandomAccessFile to the reader interface the parser takes. A parse
 * failure prints the message and exits with status 1.
 */
package com.lanteza.wms.mediareader.h264.example;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.IFastBuffer;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.DOPSData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

// Prints what the parser finds in an MP4 / QuickTime file: MediaInfo [--index-buffer N] file
public class MediaInfo {
	// the reader a caller hands to the parser, over a file
	public static class FileReader implements IRandomAccessReader {
		private RandomAccessFile file = null;
		private String path = null;

		public FileReader(String path) throws IOException {
			this.file = new RandomAccessFile(path, "r");
			this.path = path;
		}

		public long getFilePointer() throws IOException {
			return file.getFilePointer();
		}

		public void seek(long pos) throws IOException {
			file.seek(pos);
		}

		/**
		 * Returns what RandomAccessFile.read returns: possibly fewer bytes than asked, or -1 at
		 * the end.
		 */
		public int read(byte[] buf, int off, int len) throws IOException {
			return file.read(buf, off, len);
		}

		public String getPath() {
			return path;
		}

		public long length() throws IOException {
			return file.length();
		}
	}

	public static void main(String[] args) throws Exception {
		// The file is always the last argument, so both forms of the command line work; with no
		// arguments this throws ArrayIndexOutOfBoundsException.
		String path = args[args.length - 1];
		QTParseContext parseContext = new QTParseContext();
		QTMediaContainer mediaContainer = null;
		try {
			FileReader reader = new FileReader(path);
			// The option counts only with exactly three arguments. Its index reader is a second
			// FileReader on the same path, so on-demand table reads move their own file pointer,
			// not the parse reader's. A non-numeric size throws NumberFormatException, which is
			// caught below.
			if (args.length == 3 && args[0].equals("--index-buffer")) {
				parseContext.setIndexFilePtr(new FileReader(path));
				parseContext.setIndexBufferSize(Integer.parseInt(args[1]));
			}
			// The whole file length is passed as the container size.
			mediaContainer = QTUtils.parseQTMediaContainer(reader, reader.length(), parseContext);
		} catch (Exception e) {
			// A null message prints as the word null.
			System.out.println("MediaInfo: " + path + ": " + e.getMessage());
			System.exit(1);
		}

		RandomAccessFile file = new RandomAccessFile(path, "r");
		// Needs at least 8 bytes left for a header.
		while (file.getFilePointer() + 8 <= file.length()) {
			QTAtom atom = QTUtils.readAtomHeader(file);
			System.out.println("atom: " + atom);
			// A size of 0 or less is not skipped by; the walk stops after printing that atom.
			if (atom.getSize() <= 0)
				break;
			// Skipping the body puts the pointer on the next sibling, so only top-level atoms are
			// listed.
			QTUtils.skipBytesLong(file, atom.getDataSize());
		}
		file.close();

		// mediaContainer is set here because a failed parse exited above; moov is used without a
		// null check.
		QTAtommoov moov = mediaContainer.getMoovAtom();
		System.out.println("fragmented: " + mediaContainer.isFragmented());
		if (moov.getPlayReadyInfo() != null)
			System.out.println("playready system id: " + hex(moov.getPlayReadyInfo().getSystemId()));
		printUdta("", moov.getUdtaAtom());
		for (QTAtomtrak trak : moov.getTraks())
			printTrack(trak);
	}

	private static void printUdta(String indent, QTAtomudta udta) {
		if (udta == null)
			return;
		if (udta.getName() != null)
			System.out.println(indent + "name: " + udta.getName());
		if (udta.getPaytStr() != null)
			System.out.println(indent + "payt: " + udta.getPaytStr());
		for (Map.Entry<String, String> tag : udta.getIlstData().entrySet())
			System.out.println(indent + "tag " + tag.getKey() + ": " + tag.getValue());
	}

	private static void printTrack(QTAtomtrak trak) throws IOException {
		QTAtommdia mdia = trak.getMdiaAtom();
		// Assumes mdia, minf and tkhd are all present; a track lacking one throws
		// NullPointerException.
		QTAtomstbl stbl = mdia.getMinfAtom().getStblAtom();
		System.out.println("track id: " + trak.getTrackId() + " index: " + trak.getTrackIndex());
		System.out.println("  handler: " + mdia.getSubType() + " minf: " + mdia.getMinfAtom().getMinfType());
		System.out.println("  timescale: " + mdia.getTimescale() + " duration: " + mdia.getDuration());
		System.out.println("  tkhd size: " + trak.getTkhdAtom().getTrackWidth() + "x" + trak.getTkhdAtom().getTrackHeight());
		for (QTEditListEntry edit : trak.getEditList())
			System.out.println("  edit: duration " + edit.trackDuration + " media time " + edit.mediaTime + " rate " + edit.mediaRate);
		printUdta("  ", trak.getUdtaAtom());
		System.out.println("  sample entries: " + stbl.getDataTypes());
		// Frame and display sizes print only when a frame width above 0 was set.
		if (stbl.getFrameWidth() > 0)
			System.out.println("  frame: " + stbl.getFrameWidth() + "x" + stbl.getFrameHeight() + " display: " + stbl.getDisplayWidth() + "x" + stbl.getDisplayHeight() + " frame rate: " + stbl.getFrameRate());
		for (AVCCData avcc : stbl.getAVCCData())
			System.out.println("  avcC profile: " + avcc.getProfile() + " level: " + avcc.getLevel());
		for (HVCCData hvcc : stbl.getHVCCData())
			System.out.println("  hvcC profile: " + hvcc.getProfile() + " level: " + hvcc.getLevel());
		// Likewise, the audio line needs a sample rate above 0.
		if (stbl.getSampleRate() > 0)
			System.out.println("  channels: " + stbl.getAudioChannels() + " sample rate: " + stbl.getSampleRate());
		for (ESDSData esds : stbl.getESDSData())
			System.out.println("  esds object type: " + esds.objectType + " max bitrate: " + esds.maxBitrate + " avg bitrate: " + esds.avgBitrate + " decoder specific info: " + hex(esds.decoderSpecificInfo));
		for (DOPSData dops : stbl.getDOPSData())
			System.out.println("  dOps channels: " + dops.outputChannelCount + " pre-skip: " + dops.preSkip + " input sample rate: " + dops.inputSampleRate + " output gain: " + dops.outputGain + " mapping family: " + dops.channelMappingFamily);
		if (stbl.getDAC3Data() != null)
			System.out.println("  dac3: " + stbl.getDAC3Data().length + " bytes");
		if (stbl.getDEC3Data() != null)
			System.out.println("  dec3: " + stbl.getDEC3Data().length + " bytes");
		if (stbl.getTX3GData() != null) {
			for (QTTX3GFont font : stbl.getTX3GData().fonts.values())
				System.out.println("  tx3g font " + font.fontId + ": " + font.fontName);
		}
		System.out.println("  sample count: " + stbl.getSampleCount());
		// Values per entry: stts and ctts are pairs, stsc triples, and stss, stsz and chunk
		// offsets one each.
		printTable("stts", stbl.getTimeToSample(), 2);
		printTable("stss", stbl.getSyncSamples(), 1);
		printTable("stsc", stbl.getSampleToChunk(), 3);
		printTable("stsz", stbl.getSampleSizes(), 1);
		if (stbl.getSampleSize() > 0)
			System.out.println("  stsz: every sample " + stbl.getSampleSize() + " bytes");
		printTable("chunk offsets", stbl.getChunkOffsets(), 1);
		printTable("ctts", stbl.getCttsValues(), 2);
		PlayReadyTrackInfo playReady = stbl.getPlayReadyTrackInfo();
		if (playReady != null)
			System.out.println("  playready original format: " + playReady.getDataType() + " algorithm: " + playReady.getAlgorithmID() + " iv size: " + playReady.getIvSize() + " key id: " + hex(playReady.getKeyID()));
		if (!trak.getPlayReadyIndexes().isEmpty())
			System.out.println("  playready sample indexes: " + trak.getPlayReadyIndexes().size());
	}

	// the count of values, the first three entries and the last
	private static void printTable(String name, IFastBuffer table, int valuesPerEntry) throws IOException {
		// An absent table prints nothing.
		if (table == null)
			return;
		int count = table.getCount();
		StringBuilder line = new StringBuilder("  " + name + ": " + count + " values:");
		for (int i = 0; i < count; i++) {
			// After the first three entries, the loop jumps to the last entry when at least one
			// would be skipped. For stts with 20 values, 0 to 5 print, then the ellipsis, then 18
			// and 19. With 8 values all print, since 6 is not below 6.
			if (i == 3 * valuesPerEntry && i < count - valuesPerEntry) {
				line.append(" ...");
				i = count - valuesPerEntry;
			}
			// Picks the int or long getter by the table's type; reads may go to disk, hence the
			// IOException.
			line.append(' ').append(table instanceof IFastIntBuffer ? ((IFastIntBuffer)table).get(i) : ((IFastLongBuffer)table).get(i));
		}
		System.out.println(line);
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		// A null array gives an empty string; %02x on a byte yields two lowercase digits, so -1
		// prints as ff.
		for (int i = 0; bytes != null && i < bytes.length; i++)
			hex.append(String.format("%02x", bytes[i]));
		return hex.toString();
	}
}
