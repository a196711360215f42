/*
 * Checks how whole MP4 files are parsed into a moov and its tracks. From a file ffmpeg wrote it
 * checks media headers, track size, the edit list, composition offsets and metadata tags. It also
 * checks the handler types of a hint track, a hinf box built here, the parse context flags that
 * drop audio or video tracks, and the error messages for a file with no moov and for a zero atom
 * size.
 */
package com.lanteza.wms.mediareader.h264.util;

import static com.lanteza.wms.mediareader.h264.util.TestFiles.*;
import static org.junit.Assert.*;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.example.MediaInfo;

import org.junit.Test;

// A plain MP4 / MOV file into tracks (values as ffprobe reports them)
public class QTUtilsTest {
	@Test
	public void testTracksTablesAndTags() throws Exception {
		QTAtommoov moov = parse("h264_aac.mp4").getMoovAtom();
		assertEquals(2, moov.getTraks().size());
		QTAtomtrak video = moov.getTrackById(1);
		// The first video track by index is the same object as track id 1.
		assertSame(video, moov.getVideoTrack(0));
		assertTrue(video.isVideo());
		assertEquals(0, video.getTrackIndex());
		QTAtommdia mdia = video.getMdiaAtom();
		assertEquals(12800, mdia.getTimescale());
		// 153600 ticks at 12800 per second is 12 seconds of video.
		assertEquals(153600, mdia.getDuration());
		assertEquals("vide", mdia.getMinfAtom().getMinfType());
		assertEquals(160, video.getTkhdAtom().getTrackWidth());
		assertEquals(90, video.getTkhdAtom().getTrackHeight());
		QTEditListEntry edit = video.getEditList().get(0);
		assertEquals(12000, edit.trackDuration);
		assertEquals(1024, edit.mediaTime);
		assertEquals(1.0, edit.mediaRate, 0);
		// ctts entries start after version, flags and entry count: (36, 1024) ... (41, 1024)
		QTAtomstbl stbl = mdia.getMinfAtom().getStblAtom();
		assertEquals(34, stbl.getCttsValues().getCount());
		assertEquals(36, stbl.getCttsValues().get(0));
		assertEquals(41, stbl.getCttsValues().get(32));

		QTAtomtrak audio = moov.getTrackById(2);
		assertTrue(audio.isAudio());
		assertEquals(44100, audio.getMdiaAtom().getTimescale());
		assertEquals(530224, audio.getMdiaAtom().getDuration());

		assertEquals("Test Title", moov.getUdtaAtom().getIlstData().get("\u00a9nam"));
		assertEquals("3/12", moov.getUdtaAtom().getIlstData().get("trkn"));
	}

	@Test
	public void testHintTrack() throws Exception {
		QTAtomtrak hint = parse("hint.mp4").getMoovAtom().getTrackById(2);
		assertEquals("hint", hint.getMdiaAtom().getSubType());
		assertEquals("hint", hint.getMdiaAtom().getMinfAtom().getMinfType());
	}

	// ffmpeg writes no hinf: a payt (payload 96, "H264/90000") and a maxr entry
	@Test
	public void testHinf() throws Exception {
		// payt holds payload number 96, a one-byte length of 10, then the 10 characters of the
		// name; maxr holds two 4-byte values, which is the 8 bytes checked below.
		byte[] hinf = box("hinf", box("payt", ints(4, 96), ints(1, 10), str("H264/90000")), box("maxr", ints(4, 1000, 5000)));
		MediaInfo.FileReader reader = new MediaInfo.FileReader(write(box("udta", hinf)));
		QTAtom header = QTUtils.readAtomHeader(reader);
		// The header is read here first, because parseAtomudta takes it separately and continues
		// from just after it.
		QTAtomudta udta = QTUtils.parseAtomudta(reader, header, new QTParseContext());
		assertEquals("H264/90000", udta.getPaytStr());
		assertEquals(8, udta.getHinfData().get("maxr").length);
		// The udta box starts at offset 0, so a file pointer equal to its size shows the hinf was
		// consumed exactly, with nothing left over and nothing read past the end.
		assertEquals(header.getSize(), reader.getFilePointer());
	}

	@Test
	public void testParseFlags() throws Exception {
		QTParseContext noAudio = new QTParseContext();
		// With audio parsing off, the audio trak is left out of getTraks, so only the video track
		// is counted.
		noAudio.setParseAudioTrack(false);
		QTAtommoov moov = parse(RESOURCES + "h264_aac.mp4", noAudio).getMoovAtom();
		assertEquals(1, moov.getTraks().size());
		assertTrue(moov.getTraks().get(0).isVideo());

		QTParseContext noVideo = new QTParseContext();
		noVideo.setParseVideoTrack(false);
		moov = parse(RESOURCES + "h264_aac.mp4", noVideo).getMoovAtom();
		assertEquals(1, moov.getTraks().size());
		assertTrue(moov.getTraks().get(0).isAudio());
		// With video off, no track counts as video, so video track 0 is null.
		assertNull(moov.getVideoTrack(0));
	}

	@Test
	public void testRefusals() throws Exception {
		// Major brand isom, minor version 512; with only a free box after it, the file has no moov
		// at all.
		byte[] ftyp = box("ftyp", str("isom"), ints(4, 512));
		try {
			parse(write(cat(ftyp, box("free"))), new QTParseContext());
			fail("no moov");
		} catch (Exception e) {
			assertEquals("QTUtils.parseQTMediaContainer: no moov atom", e.getMessage());
		}
		try {
			// A box header with size 0 and type free; the parser refuses a zero size with this
			// message.
			parse(write(cat(ftyp, ints(4, 0), str("free"))), new QTParseContext());
			fail("atom size 0");
		} catch (Exception e) {
			assertEquals("QTUtils.parseQTMediaContainer: bad atom size: 0", e.getMessage());
		}
	}
}
