/*
 * Reads an ISO base media file's box ("atom") tree from a random-access reader into QTAtom model
 * objects. parseQTMediaContainer walks the top level. It sends moov down through trak, tkhd, edts,
 * mdia, minf, stbl and the sample descriptions, and sends each moof through traf to append
 * fragment samples to per-track tables on the container. Each parse method starts just after its
 * box header and leaves the reader at that box's end, mostly by re-seeking to a saved position and
 * skipping the payload. QTParseContext is shared across all calls, and fragments see track details
 * only from a moov parsed before them.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.DOPSData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.HVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

public class QTUtils {
	public static final boolean debug = false;

	/**
	 * Length in bytes of the key ID read from both the fragment and track uuid boxes; the reads
	 * allocate exactly this many bytes, so changing it shifts every field parsed after the key.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	/**
	 * Sixteen-byte identifier compared, through Arrays.equals, with the uuid that follows a uuid
	 * box header inside sinf/schi; a match makes parseAtomsinf read algorithm ID, IV size and key
	 * ID into a PlayReadyTrackInfo.
	 */
	public static final byte[] UUID_TRACKBOX = new byte[]{(byte)0x89, (byte)0x74, (byte)0xdb, (byte)0xce, (byte)0x7b, (byte)0xe7, (byte)0x4c, (byte)0x51, (byte)0x84, (byte)0xf9, (byte)0x71, (byte)0x48, (byte)0xf9, (byte)0x88, (byte)0x25, (byte)0x54};
	/**
	 * Identifier matched against uuid boxes inside a traf; a match makes parseAtomtraf build a
	 * PlayReadySampleIndex for the fragment.
	 */
	public static final byte[] UUID_FRAGBOX = new byte[]{(byte)0xa2, (byte)0x39, (byte)0x4f, (byte)0x52, (byte)0x5a, (byte)0x9b, (byte)0x4f, (byte)0x14, (byte)0xa2, (byte)0x44, (byte)0x6c, (byte)0x42, (byte)0x7c, (byte)0x64, (byte)0x8d, (byte)0xf4};
	/**
	 * Identifier matched against uuid boxes directly inside moov; a match makes parseAtommoov read
	 * a system ID and service data into a PlayReadyMediaInfo.
	 */
	public static final byte[] UUID_PROTECTIONBOX = new byte[]{(byte)0xd0, (byte)0x8a, (byte)0x4f, (byte)0x18, (byte)0x10, (byte)0xf3, (byte)0x4a, (byte)0x82, (byte)0xb6, (byte)0xc8, (byte)0x32, (byte)0xd8, (byte)0xab, (byte)0xa1, (byte)0x83, (byte)0xd3};

	/**
	 * Moves the reader forward by skip bytes through an absolute seek from the current pointer;
	 * skip is a long, so payloads larger than the int range can be passed. A failing seek is
	 * printed to standard output and not rethrown, so the caller's parse carries on from wherever
	 * the reader is.
	 */
	public static void skipBytesLong(IRandomAccessReader rf, long skip) {
		try {
			rf.seek(rf.getFilePointer() + skip);
		} catch (Exception e) {
			System.out.println("QTUtils.skipBytesLong: " + e.toString());
		}
	}

	/**
	 * Same relative seek for a java.io.RandomAccessFile, with the same print-and-continue handling
	 * of failures.
	 */
	public static void skipBytesLong(RandomAccessFile rf, long skip) {
		try {
			rf.seek(rf.getFilePointer() + skip);
		} catch (Exception e) {
			System.out.println("QTUtils.skipBytesLong: " + e.toString());
		}
	}

	/**
	 * Reads one box header at the current position and returns a QTAtom holding the type, the
	 * header's start offset, the total box size and the header length. A 32-bit size of 1 means a
	 * 64-bit size follows the type, making the header 16 bytes instead of 8. For example, bytes 00
	 * 00 00 01, "mdat", then an 8-byte size of 5000000000 give size 5000000000 and header length
	 * 16.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader rf) throws Exception {
		QTAtom atom = null;
		try {
			// The start offset is captured before any read so it points at the size field, not the
			// payload.
			long aPosition = rf.getFilePointer();
			long aSize = 0;
    		int aDataSize = 0;
    		byte []tmpBytes = new byte[4];
    		
        	rf.read(tmpBytes, 0, 4);
        	aSize = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
        	aDataSize += 4;

        	rf.read(tmpBytes, 0, 4);
        	aDataSize += 4;

        	// tmpBytes now holds the type; the size was decoded from the same buffer before it was
        	// overwritten, so the order of these reads matters. ISO-8859-1 maps each byte to
        	// exactly one character.
        	String aType = new String(tmpBytes, "ISO-8859-1");
        	if (aSize == 1)
        	{
        		byte[] longBytes = new byte[8];
        		rf.read(longBytes, 0, longBytes.length);
        		aSize = BufferUtils.byteArrayToLong(longBytes, 0, longBytes.length);
        		aDataSize += 8;
        	}

			atom = new QTAtom(aType, aPosition, aSize, aDataSize);
		} catch (Exception e) {
			throw e;
		}
		return atom;
	}

	/**
	 * Same header decoding for a RandomAccessFile; readFully makes a truncated header raise an
	 * EOFException rather than return partial data.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile rf) throws Exception {
		QTAtom atom = null;
		try {
			long aPosition = rf.getFilePointer();
			long aSize = 0;
    		int aDataSize = 0;
    		byte []tmpBytes = new byte[4];
    		
        	rf.readFully(tmpBytes, 0, 4);
        	aSize = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
        	aDataSize += 4;

        	rf.readFully(tmpBytes, 0, 4);
        	aDataSize += 4;

        	String aType = new String(tmpBytes, "ISO-8859-1");
        	if (aSize == 1)
        	{
        		byte[] longBytes = new byte[8];
        		rf.readFully(longBytes, 0, longBytes.length);
        		aSize = BufferUtils.byteArrayToLong(longBytes, 0, longBytes.length);
        		aDataSize += 8;
        	}

			atom = new QTAtom(aType, aPosition, aSize, aDataSize);
		} catch (Exception e) {
			throw e;
		}
		return atom;
	}

	/**
	 * Walks the top-level boxes of a region of fileDataSize bytes, starting at the current reader
	 * position, and returns the container with its moov and any fragment data. Parsing stops when
	 * fewer than 8 bytes remain, since no header fits. An exception is thrown if no moov was seen
	 * or if a box reports a non-positive size. flush is called on the container once the whole
	 * region has been read.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader rf, long fileDataSize, QTParseContext parseContext) throws Exception {
		QTMediaContainer mediaContainer = null;
		try {
			// The container is described as a pseudo-atom named "file" that starts at the current
			// offset and has a header length of 0.
			mediaContainer = new QTMediaContainer("file", rf.getFilePointer(), fileDataSize, 0);
			QTAtom atom = null;
			long bytesCounted = 0;
			boolean fndmoov = false;
			boolean fndmoof = false;
			// beforemoof is set once, at the first moof, to whether an mdat had already been seen;
			// it decides whether each mdat offset goes to the preceding moof or is reused for the
			// following ones.
			boolean beforemoof = false;
			QTAtommoof atommoof = null;
			// File offset of the latest mdat payload, i.e. the pointer just past its header; -1
			// until an mdat is met.
			long mdatFileOffset = -1;
			while (bytesCounted < fileDataSize) {
				if (fileDataSize - bytesCounted >= 8) {
    				atom = readAtomHeader(rf);
    				if (atom == null) {
    					break;
    				}
    				if (atom.isType("moov")) {
    					mediaContainer.setMoovAtom(parseAtommoov(rf, atom, parseContext));
    					fndmoov = true;
    				}
    				else if (atom.isType("moof")) {
    					atommoof = parseAtommoof(rf, atom, parseContext, mediaContainer);
    					// at the first fragment, remember whether the media data came before it
    					if (!fndmoof)
    						beforemoof = mdatFileOffset >= 0;
    					fndmoof = true;
    					// When mdat came first, every later moof gets the most recent earlier mdat
    					// offset. Example: moov, an mdat with payload at 2000, moof A, moof B
    					// gives both A and B offset 2000. With moov, moof A, mdat X, moof B, mdat
    					// Y instead, the mdat branch below links X to A and Y to B.
    					if (beforemoof) {
    						if (atommoof != null)
    							atommoof.setMdatFileOffset(mdatFileOffset, mediaContainer);
    					}
    					mediaContainer.setFragmented(true);
    				}
    				else if (atom.isType("mdat")) {
    					// Captured after the header so the stored offset is the first byte of
    					// media data, not the mdat box start.
    					mdatFileOffset = rf.getFilePointer();
    					// In the moof-first layout, this mdat belongs to the moof parsed just
    					// before it; atommoof is still null if no moof has been seen yet.
    					if (!beforemoof) {
    						if (atommoof != null)
    							atommoof.setMdatFileOffset(mdatFileOffset, mediaContainer);
    					}
    					// The media payload itself is not read here; only its position is kept.
    					QTUtils.skipBytesLong(rf, atom.getDataSize());
    				}
    				else {
        				QTUtils.skipBytesLong(rf, atom.getDataSize());
    				}
    				// The full box size, header included, is added so bytesCounted tracks progress
    				// through the region; a zero or negative size throws right after, ending the
    				// walk.
    				bytesCounted += atom.getSize();
    				if (atom.getSize() <= 0) {
    					throw new Exception("QTUtils.parseQTMediaContainer: bad atom size: "+atom.getSize());
    				}
				}
				else
					break;
			}
			// A file without moov is rejected even when fragments were found.
			if (!fndmoov) {
				throw new Exception("QTUtils.parseQTMediaContainer: no moov atom");
			}
			mediaContainer.flush();
		} catch (Exception e) {
			throw e;
		}
		return mediaContainer;
	}

	/**
	 * Parses a udta box payload into a QTAtomudta, collecting hint information (hnti, hinf), a
	 * name string and item-list metadata from meta/ilst. Child boxes are read with 4-byte sizes
	 * only, and a size of 4 or less stops the walk. Whatever the loop consumed, the reader is
	 * finally re-seeked to the payload start and moved past the whole payload, so the caller
	 * resumes at the next sibling box.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader rf, QTAtom parentAtom, QTParseContext parseContext) throws Exception {
		long bytesCounted = 0;
		QTAtomudta atomudta = null;
		try {
			atomudta = new QTAtomudta(parentAtom);
	    	byte []tmpBytes = new byte[4];
	    	long startPos = rf.getFilePointer();
	    	long dataSize = parentAtom.getDataSize();
			// bytesCounted adds 8 for each child header plus the child's payload size, so it
			// equals the bytes of udta payload walked so far.
			while (bytesCounted < dataSize) {
		    	rf.read(tmpBytes, 0, 4);
		    	bytesCounted += 4;
		   		int aSize = BufferUtils.byteArrayToInt(tmpBytes);
		        if (aSize <= 4)
		        	break;

		        // type
		    	rf.read(tmpBytes, 0, 4);
		    	bytesCounted += 4;
		   		String aType = new String(tmpBytes, "ISO-8859-1");

		   		if (aType.equals("hnti")) {		        	
			        // hnti entries are only validated and skipped. Each must be at least an 8-byte
			        // header and no larger than the whole udta payload; otherwise an exception
			        // aborts the parse.
			        for (int i = 0; i < aSize - 8;) {
				        // size
				    	rf.read(tmpBytes, 0, 4);
				   		i += 4;
				   		int sSize = BufferUtils.byteArrayToInt(tmpBytes);
	
				        // type
				    	rf.read(tmpBytes, 0, 4);
				   		i += 4;
				   		String sType = new String(tmpBytes, "ISO-8859-1");
	
				   		if (sSize < 8 || sSize > parentAtom.getDataSize())
				   			throw new Exception("QTUtils.parseAtomudta: bad hnti entry size: "+sSize+" udta size: "+parentAtom.getDataSize());
				   		skipBytesLong(rf, sSize-8);
				   		i += sSize-8;
			        }
					bytesCounted += (aSize - 8);
		   		}
		   		else if (aType.equals("hinf")) {		        	
			        for (int i = 0; i < aSize - 8;) {
				        // size
				    	rf.read(tmpBytes, 0, 4);
				   		i += 4;
				   		int sSize = BufferUtils.byteArrayToInt(tmpBytes);
	
				        // type
				    	rf.read(tmpBytes, 0, 4);
				   		i += 4;
				   		String sType = new String(tmpBytes, "ISO-8859-1");
	
				   		// A payt entry needs 13 bytes minimum: 8 for the header, 4 for the payload
				   		// type number and 1 more byte before the string. For example, sSize 20
				   		// leaves a 7-byte UTF-8 string.
				   		if (sSize < (sType.equals("payt") ? 13 : 8) || sSize > parentAtom.getDataSize())
				   			throw new Exception("QTUtils.parseAtomudta: bad hinf entry: "+sType+" size: "+sSize+" udta size: "+parentAtom.getDataSize());

				   		if (sType.equals("payt")) {
					   		// paytstring
					    	rf.read(tmpBytes, 0, 4);
					   		i += 4;
					    	int paytype = BufferUtils.byteArrayToInt(tmpBytes);
					    	
					    	// padding
					    	rf.read(tmpBytes, 0, 1);
					    	i += 1;
					    	
					    	// The remaining sSize - 13 bytes are the payload-type string; the size
					    	// check above keeps this length from going negative.
					    	byte[] paytstrBytes = new byte[sSize - 13];
					    	rf.read(paytstrBytes, 0, sSize - 13);
					        i += sSize - 13;
					        String paytstring = new String(paytstrBytes, "UTF-8");
					        
					        atomudta.setPaytType(paytype);
					        atomudta.setPaytStr(paytstring);
				   		}
				   		else {
				   			if (sSize > parentAtom.getDataSize())
				   				throw new Exception("QTUtils.parseAtomudta: bad hinf entry: "+sType+" size: "+sSize+" udta size: "+parentAtom.getDataSize());

				   			// Any other hinf entry is stored raw, keyed by its type, with its
				   			// 8-byte header removed.
				   			byte[] typeBytes = new byte[sSize - 8];
					    	rf.read(typeBytes, 0, sSize - 8);
					        i += sSize - 8;

					        atomudta.addHinfData(sType, typeBytes);

					        if (sType.equals("maxr")) {
					        	BufferUtils.byteArrayToInt(typeBytes);
					        	BufferUtils.byteArrayToInt(typeBytes, 4);
					        }
					        else if (sSize - 8 == 4) {
					        	BufferUtils.byteArrayToInt(typeBytes);
					        }
					        else if (sSize - 8 == 8) {
					        	BufferUtils.byteArrayToLong(typeBytes, 0, 8);
					        }
				   		}
			        }
					bytesCounted += (aSize - 8);	        
				}
		   		else if (aType.equals("name")) {
	        		// The name payload is taken as UTF-8 text after the 8-byte header.
	        		byte[] nameBytes = new byte[aSize-8];
    				rf.read(nameBytes, 0, aSize-8);
    				bytesCounted += (aSize-8);
    				atomudta.setName(new String(nameBytes, "UTF-8"));
		   		}
		   		else if (aType.equals("meta")) {
		   			String handlerType = null;
		   			
			        long atomudtaCounted = 0;
					// The first 4 bytes of meta are version and flags; its children start after
					// them, and atomudtaCounted counts from there.
					skipBytesLong(rf, 4);
					atomudtaCounted += 4;
					while (atomudtaCounted < aSize - 8) {
						QTAtom atomudtaChild = readAtomHeader(rf);
						if (atomudtaChild.getType().equals("hdlr")) {
					        // The hdlr payload (box size minus an 8-byte header) holds
					        // version/flags, then 4 more bytes, then the 4-character handler type
					        // at offset 8, which is copied into tmpBytes.
					        byte[] handlerBytes = new byte[(int)atomudtaChild.getSize()-8];
					        rf.read(handlerBytes, 0, (int)atomudtaChild.getSize()-8);
							atomudtaCounted += atomudtaChild.getSize();
							System.arraycopy(handlerBytes, 8, tmpBytes, 0, 4);
							handlerType = new String(tmpBytes, "ISO-8859-1");
						}
						else if (atomudtaChild.getType().equals("ilst") && handlerType != null) {
							if (handlerType.equals("mdir")) {
								long atomudtaChildCounted = 0;
								// Only the ilst header is counted here; the items' sizes are added
								// through atomudtaChildCounted after the loop.
								atomudtaCounted += 8;
								while (atomudtaChildCounted < atomudtaChild.getSize() - 8) {
									int skipped = 0;
									QTAtom atomudtaChildData = readAtomHeader(rf);
									// An item that is only an 8-byte header carries no value and
									// is passed over.
									if (atomudtaChildData.getSize() == 8) {
										atomudtaChildCounted += 8;
										continue;
									}
									// Each item payload is expected to hold a nested data box: its
									// 4-byte size (typesize), the "data" type, a 4-byte data type
									// code and 4 reserved bytes, so the value starts at offset 16.
									byte[]dataBytes = new byte[(int)atomudtaChildData.getSize()-8];
							        rf.read(dataBytes, 0, (int)atomudtaChildData.getSize()-8);
									atomudtaChildCounted += atomudtaChildData.getSize();
									
									// typesize
									System.arraycopy(dataBytes, skipped, tmpBytes, 0, 4);
									skipped += 4;
									int typesize = BufferUtils.byteArrayToInt(tmpBytes);
	
									// type
									System.arraycopy(dataBytes, skipped, tmpBytes, 0, 4);
									skipped += 4;
									String dataType = new String(tmpBytes, "ISO-8859-1");
									if (dataType.equals("data")) {
										// datatype
										System.arraycopy(dataBytes, skipped, tmpBytes, 0, 4);
										skipped += 4;
										long datatype = BufferUtils.byteArrayToInt(tmpBytes);
										
										// reserved
										skipped += 4;
									
										String datavalue = null;
										// Codes 0 and 21 are read as integers and code 1 as a
										// string; any other code stores a null value. For trkn and
										// disk the value is two numbers joined by a slash, taken
										// from 4 bytes at offset 16 and 2 bytes at offset 20, so
										// decoded values 3 and 12 give "3/12". Otherwise the value
										// spans typesize - 16 bytes.
										if (datatype == 0 || datatype == 21) {
											int len = typesize-skipped;
									        if (atomudtaChildData.getType().equals("trkn") || atomudtaChildData.getType().equals("disk"))
									        	datavalue = BufferUtils.byteArrayToInt(dataBytes, skipped, 4)+"/"+BufferUtils.byteArrayToInt(dataBytes, skipped + 4, 2);
									        else
									        	datavalue = Long.toString(BufferUtils.byteArrayToLong(dataBytes, skipped, len));
										}
										else if (datatype == 1) {
									        datavalue = BufferUtils.byteArrayToString(dataBytes, skipped, typesize-skipped);
										}
										
										atomudta.addIlstData(atomudtaChildData.getType(), datavalue);
									}
								}
				        		atomudtaCounted += atomudtaChildCounted;
							}
							else {
								skipBytesLong(rf, atomudtaChild.getSize() - 8);
				        		atomudtaCounted += atomudtaChild.getSize();								
							}
						}
						else {
							skipBytesLong(rf, atomudtaChild.getSize() - 8);
			        		atomudtaCounted += atomudtaChild.getSize();								
						}
					}
				    bytesCounted += (aSize - 8);        	
		   		}
		   		else {
		   			skipBytesLong(rf, aSize-8);
		   			bytesCounted += (aSize-8);        	
		   		}
			}
			// Re-seeking from the saved start makes the caller's position independent of whether
			// the counting above matched the real layout.
			rf.seek(startPos);
			skipBytesLong(rf, parentAtom.getDataSize());
		} catch (Exception e) {
			throw e;
		}

		return atomudta;
	}

	/**
	 * Parses a moof box, recording where its payload starts and sending every traf child to
	 * parseAtomtraf; mfhd and other children are skipped. The returned QTAtommoof holds per-track
	 * fragment records that parseAtomtraf fills, and parseQTMediaContainer later attaches an mdat
	 * offset to it.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader rf, QTAtom parentAtom, QTParseContext parseContext, QTMediaContainer mediaContainer) throws Exception {
		QTAtommoof atom = null;
		try {
			atom = new QTAtommoof(parentAtom);
			// The pointer is just past the moof header; parseAtomtraf subtracts 8 from it to get
			// the moof start when a trun gives a data offset without a base offset.
			atom.setMoofFileOffset(rf.getFilePointer());
			QTAtom currentAtom = null;
			long bytesCounted = 0;
			while (bytesCounted < parentAtom.getDataSize()) {
				currentAtom = readAtomHeader(rf);
				if (currentAtom == null) {
					break;
				}
				if (currentAtom.isType("traf")) {
					parseAtomtraf(rf, currentAtom, parseContext, atom, mediaContainer);
				}
				else if (currentAtom.isType("mfhd")) {
					QTUtils.skipBytesLong(rf, currentAtom.getDataSize());				
				}
				else {
					QTUtils.skipBytesLong(rf, currentAtom.getDataSize());				
				}
				bytesCounted += currentAtom.getSize();
				if (currentAtom.getSize() <= 0) {
					throw new Exception("QTUtils.parseAtommoof: bad atom size: " + currentAtom.getSize());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return atom;
	}
	
	/**
	 * Creates a QTAtommfhd for the box and moves the reader past its payload without reading any
	 * field.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader rf, QTAtom parentAtom, QTParseContext parseContext) throws Exception {
		QTAtommfhd atom = null;
		try {
	    	atom = new QTAtommfhd(parentAtom);
	    	byte []tmpBytes = new byte[4];
	    	
	        long fileStartPos = rf.getFilePointer();
	        
	    	rf.seek(fileStartPos);
	    	skipBytesLong(rf, parentAtom.getDataSize());
		} catch (Exception e) {
			throw e;
		}
		return atom;
	}

	/**
	 * Parses one traf, turning its tfhd, trun, sdtp and uuid children into sample tables on the
	 * container's per-track record and the moof's per-track record. tfhd must come first in the
	 * traf, because it selects the records, track and sample table that the following children
	 * write to. Each handled child ends by re-seeking to its payload start and skipping its
	 * payload, so partial reads do not shift the next header.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader rf, QTAtom parentAtom, QTParseContext parseContext, QTAtommoof atommoof, QTMediaContainer mediaContainer) throws Exception {
		QTAtomtraf atom = null;
		try {
			atom = new QTAtomtraf(parentAtom);
			QTAtom currentAtom = null;
			long bytesCounted = 0;
	    	byte []tmpBytes = new byte[4];
	    	byte[] data = null;
	    	long fileStartPos = 0;
	    	int bo = 0;
			int tf_flags = 0;
	    	int sampleCount = 0;
	    	int dataOffset = 0;
	    	int firstSampleFlags = 0;
	    	long base_data_offset = 0;
	    	int sample_duration = 0;
	    	int sample_size = 0;
	    	int sample_flags = 0;
	    	int sample_depends_on = 0;
	    	boolean isVideo = true;	    	

	    	QTFragmentMfhdData fragmentMfhdData = null;
	    	QTFragmentTrakData fragmentTrakData = null;

	    	QTAtommoov moovAtom = null;
	    	QTAtomtrak trakAtom = null;
	    	QTAtommdia mdiaAtom = null;
	    	QTAtomstbl stblAtom = null;
			while (bytesCounted < parentAtom.getDataSize()) {
				currentAtom = readAtomHeader(rf);
				if (currentAtom == null) {
					break;
				}
				// Payload start of the current child, used to re-position after each branch.
				fileStartPos = rf.getFilePointer();
				if (currentAtom.isType("tfhd")) {
					// The whole payload is read into a buffer obtained from parseContext and then
					// decoded field by field through the offset bo.
					data = parseContext.getAtomBuffer((int)currentAtom.getDataSize());
					rf.read(data, 0, (int)currentAtom.getDataSize());
					bo = 0;
					
					// The first byte is the version; the next 3 bytes are the flags that say which
					// optional fields follow.
					tf_flags = BufferUtils.byteArrayToInt(data, bo+1, 3);
					bo += 4;
					
					int trackId = BufferUtils.byteArrayToInt(data, bo, 4);
					bo += 4;

					fragmentMfhdData = atommoof.getFragmentTrakData(trackId);
					fragmentTrakData = mediaContainer.getFragmentTrakData(trackId);
		    		// The track's running sample count becomes this fragment's first sample
		    		// number, so sample numbers continue across moofs; trun then advances that
		    		// count.
		    		fragmentMfhdData.startSampleOffset = fragmentTrakData.getCurrentSample();
		    		
		    		moovAtom = mediaContainer.getMoovAtom(); 
		    		if (moovAtom != null) {
		    			trakAtom = moovAtom.getTrackById(trackId);
		    			if (trakAtom != null) {
		    				mdiaAtom = trakAtom.getMdiaAtom();
		    				stblAtom = mdiaAtom.getMinfAtom().getStblAtom();
		    			}
		    		}
		    		
					// Optional tfhd fields appear in flag order: 0x1 base data offset (8 bytes),
					// 0x2 sample description index, 0x8 default duration, 0x10 default size and
					// 0x20 default flags (4 bytes each). For example, flags 0x18 give the duration
					// at offset 8 and the size at offset 12.
					if ((tf_flags & 1) == 1) {
						fragmentMfhdData.base_data_offset = BufferUtils.byteArrayToLong(data, bo, 8);
						bo += 8;
					}
					if ((tf_flags & 2) == 2) {
						fragmentMfhdData.sample_description_index = BufferUtils.byteArrayToInt(data, bo, 4);
						bo += 4;
					}
					if ((tf_flags & 8) == 8) {
						fragmentMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(data, bo, 4);
				    	bo += 4;
					}
					if ((tf_flags & 0x10) == 0x10) {
						fragmentMfhdData.default_sample_size = BufferUtils.byteArrayToInt(data, bo, 4);
				    	bo += 4;
					}
					if ((tf_flags & 0x20) == 0x20) {
						fragmentMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(data, bo, 4);
				    	bo += 4;
					}
					
					rf.seek(fileStartPos);
					skipBytesLong(rf, currentAtom.getDataSize());
				}
				else if (currentAtom.isType("trun")) {
					data = parseContext.getAtomBuffer((int)currentAtom.getDataSize());
					rf.read(data, 0, (int)currentAtom.getDataSize());
					bo = 0;
					
					tf_flags = BufferUtils.byteArrayToInt(data, bo+1, 3);
					bo += 4;
					
					// The track's sample counter is advanced by the whole run before the
					// per-sample loop, while the loop itself numbers samples from
					// startSampleOffset plus trunSampleOffset.
					sampleCount = BufferUtils.byteArrayToInt(data, bo, 4);
					bo += 4;
					
					fragmentTrakData.incCurrentSample(sampleCount);
					
					dataOffset = 0;
					// Flag 0x1 adds a 4-byte data offset, and flag 0x4 adds a 4-byte flags word
					// used only for the run's first sample.
					if ((tf_flags & 1) == 1) {
						dataOffset = BufferUtils.byteArrayToInt(data, bo, 4);
						bo += 4;
					}
					
					firstSampleFlags = 0;
					if ((tf_flags & 4) == 4) {
						firstSampleFlags = BufferUtils.byteArrayToInt(data, bo, 4);
						bo += 4;
					}
					
					// Each sample's record holds only the fields flagged 0x100 (duration), 0x200
					// (size), 0x400 (flags) and 0x800 (composition offset), in that order. Absent
					// fields fall back to the tfhd defaults, and a missing composition offset is
					// stored as 0. For example, flags 0x301 give a data offset and then 8 bytes
					// per sample: duration, then size.
					for(int i1 = 0; i1 < sampleCount; i1++) {
						sample_duration = fragmentMfhdData.default_sample_duration;
						if ((tf_flags & 0x100) == 0x100) {
							sample_duration = BufferUtils.byteArrayToInt(data, bo, 4);
							bo += 4;
						}
						fragmentTrakData.addTimeToSample(sample_duration);
						if (mdiaAtom != null)
							mdiaAtom.incFragDuration(sample_duration);
						
						sample_size = fragmentMfhdData.default_sample_size;
						if ((tf_flags & 0x200) == 0x200) {
							sample_size = BufferUtils.byteArrayToInt(data, bo, 4);
							bo += 4;
						}
						fragmentTrakData.addSampleSize(sample_size);
						
						sample_flags = fragmentMfhdData.default_sample_flags;
						// Per-sample flags from 0x400 override the first-sample flags, which
						// override the default.
						if (i1 == 0 && (tf_flags & 4) == 4)
							sample_flags = firstSampleFlags;
						if ((tf_flags & 0x400) == 0x400) {
							sample_flags = BufferUtils.byteArrayToInt(data, bo, 4);
							bo += 4;
						}
						
						// Bits 24-25 of the sample flags give the depends-on value; a value of 2
						// marks a sample that depends on no other and is recorded as a sync
						// sample. For example, startSampleOffset 300, an earlier trun in this moof
						// with 50 samples and i1 of 4 give sync sample 354.
						sample_depends_on = (sample_flags >> 24) & 3;
						if (sample_depends_on == 2) {
							int syncSample = fragmentMfhdData.startSampleOffset + fragmentMfhdData.trunSampleOffset + i1;
							fragmentTrakData.addSyncSample(syncSample);
						}
						
						int cto = 0;
						if ((tf_flags & 0x800) == 0x800) {
							cto = BufferUtils.byteArrayToInt(data, bo, 4);
							bo += 4;
						}
						fragmentTrakData.addCTTS(cto);
					}
					// Runs within one traf are numbered back to back through trunSampleOffset.
					fragmentMfhdData.trunSampleOffset += sampleCount;
					
					// Each trun is recorded as one chunk of sampleCount samples using the tfhd's
					// sample description index.
					fragmentTrakData.addChunk(sampleCount, fragmentMfhdData.sample_description_index);
					
					// The chunk offset is the base offset plus the data offset. Without a base
					// offset, a positive data offset is taken relative to the moof box start: a
					// moof header at 1000 (payload 1008) and data offset 520 give 1520. If the sum
					// is not positive, no offset is added and doFileoffset is set instead.
					base_data_offset = fragmentMfhdData.base_data_offset;
					if (dataOffset > 0 && base_data_offset <= 0) {
						base_data_offset = atommoof.getMoofFileOffset() - 8;
					}
					if (base_data_offset + dataOffset > 0) {
						fragmentTrakData.addChunkFileOffset(base_data_offset + dataOffset);
					}
					else {
						fragmentMfhdData.doFileoffset = true;
					}
					rf.seek(fileStartPos);
					skipBytesLong(rf, currentAtom.getDataSize());
				}
				else if (currentAtom.isType("sdtp")) {
		    		// sdtp is read only for the moov's first video track, or when moov or the
		    		// track cannot be looked up. Each following byte holds one sample's depends-on
		    		// value in bits 4-5, and a value of 2 adds a sync sample numbered from
		    		// startSampleOffset.
		    		isVideo = true;
			    	rf.read(tmpBytes, 0, 4);
			    	moovAtom = mediaContainer.getMoovAtom();
			    	if (moovAtom != null) {
	        			QTAtomtrak trackById = moovAtom.getTrackById(fragmentMfhdData.trakId);
	        			if (trackById != null)
	        				isVideo = trackById.equals(moovAtom.getVideoTrack(0));
			    	}
		    		if (isVideo) {
	    				// The payload minus the 4-byte version/flags gives one byte per sample.
	    				data = new byte[(int)currentAtom.getDataSize()-4];
	    	        	rf.read(data, 0, data.length);
	    				for (int i = 0; i < data.length; i++) {
	    					sample_depends_on = (data[i] >> 4) & 3;
	    	    			if (sample_depends_on == 2) {
	    	    				int syncSample = fragmentMfhdData.startSampleOffset + i;
	        					fragmentTrakData.addSyncSample(syncSample);
	    	    			}
	    				}
		    		}
					rf.seek(fileStartPos);
					skipBytesLong(rf, currentAtom.getDataSize());
				}
				else if (currentAtom.isType("uuid")) {
					// A uuid box carries a 16-byte identifier and then version and flags; only
					// UUID_FRAGBOX is handled here, and any other identifier is skipped.
					byte []uuid = new byte[16];
					rf.read(uuid, 0, 16);
					rf.read(tmpBytes, 0, 4); // version & flags
		    		int flags = BufferUtils.byteArrayToInt(tmpBytes, 1, 3);

			    	if (Arrays.equals(UUID_FRAGBOX, uuid)) {
			    		PlayReadySampleIndex sampleIndex = new PlayReadySampleIndex();
			    		sampleIndex.setFlags(flags);
			    		// Flag bit 1 means the box carries its own 3-byte algorithm ID, 1-byte IV
			    		// size and key ID. Otherwise these come from the PlayReadyTrackInfo set on
			    		// the track's stbl while parsing its sinf, and they stay unset if there is
			    		// none.
			    		if ((flags & 1) == 1) {
					    	rf.read(tmpBytes, 0, 3);
					    	int algorithmId = BufferUtils.byteArrayToInt(tmpBytes, 0, 3);
					    	rf.read(tmpBytes, 0, 1);
					    	int ivSize = BufferUtils.byteArrayToInt(tmpBytes, 0, 1);
					    	byte []keyid = new byte[PLAYREADY_KEYIDSIZE];
					    	rf.read(keyid, 0, keyid.length);

					    	sampleIndex.setAlgorithmID(algorithmId);
					    	sampleIndex.setIvSize(ivSize);
					    	sampleIndex.setKeyID(keyid);
					    	sampleIndex.setLocalKeyId(true);
			    		}
			    		else {
			    			if (stblAtom != null) {
			        			PlayReadyTrackInfo playReadyTrackInfo = stblAtom.getPlayReadyTrackInfo();
			        			if (playReadyTrackInfo != null) {
			    					sampleIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
			    					sampleIndex.setIvSize(playReadyTrackInfo.getIvSize());
			    					sampleIndex.setKeyID(playReadyTrackInfo.getKeyID());
			        			}
			    			}
			    		}
				    	// Four more bytes are read before the rest of the payload, which is not
				    	// parsed here.
				    	rf.read(tmpBytes, 0, 4);
				    	
				    	long filepos = rf.getFilePointer();
				    	// The sample index covers the rest of the payload, located by file
				    	// position and size. With data size 1000 and flags 0, 16 + 4 + 4 bytes are
				    	// consumed, leaving size 976; with flag bit 1, 20 more bytes are consumed,
				    	// leaving 956.
				    	int entrysize = (int)(currentAtom.getDataSize() - (filepos - fileStartPos));
				    	sampleIndex.setFilePos(filepos);
				    	sampleIndex.setSize(entrysize);

			    		if (trakAtom != null) {
			    			// The index is keyed by the fragment's first sample number and stored
			    			// only when the traf's track was found in moov.
			    			trakAtom.addPlayReadyIndex(fragmentMfhdData.startSampleOffset, sampleIndex);
			    			parseContext.incIndexRefCount();
			    		}
			    	}
					rf.seek(fileStartPos);
					skipBytesLong(rf, currentAtom.getDataSize());
				}
				else {
					skipBytesLong(rf, currentAtom.getDataSize());				
				}
				bytesCounted += currentAtom.getSize();
				if (currentAtom.getSize() <= 0) {
					throw new Exception("QTUtils.parseAtomtraf: bad atom size: " + currentAtom.getSize());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return atom;
	}

	/**
	 * Parses the moov payload, building tracks from each trak, metadata from udta and protection
	 * data from a uuid box, and skipping other children. Tracks that parseAtomtrak reports as
	 * audio or video are kept only when parseContext enables that kind; any other track is always
	 * kept. A track not kept has still been registered through putTrack during its tkhd parse.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader rf, QTAtom parentAtom, QTParseContext parseContext) throws Exception {
		QTAtommoov atom = null;
		try {
			atom = new QTAtommoov(parentAtom);
			QTAtom currentAtom = null;
			long bytesCounted = 0;
			while (bytesCounted < parentAtom.getDataSize()) {
				currentAtom = readAtomHeader(rf);
				if (currentAtom == null) {
					break;
				}
				long position = rf.getFilePointer();					
				if (currentAtom.isType("trak")) {
					QTAtomtrak track = parseAtomtrak(rf, atom, currentAtom, parseContext);
					if (track.isAudio()) {
						if (parseContext.isParseAudioTrack())
						atom.addTrak(track);
					}
					else if (track.isVideo()) {
						if (parseContext.isParseVideoTrack())
							atom.addTrak(track);
					}
					else
						atom.addTrak(track);
				}
				else if (currentAtom.isType("udta")) {
					atom.setUdtaAtom(parseAtomudta(rf, currentAtom, parseContext));
				}
				else if (currentAtom.isType("uuid")) {
					// After the 16-byte identifier and 4 bytes of version/flags, a protection box
					// holds a 16-byte system ID, a 4-byte length and that many bytes of service
					// data; a length of 0 leaves the service data null.
					byte []uuid = new byte[16];
					rf.read(uuid, 0, uuid.length);
					byte []tmpBytes = new byte[4];
			    	rf.read(tmpBytes, 0, 4);
			    	if (Arrays.equals(uuid, UUID_PROTECTIONBOX)) {
						byte []systemId = new byte[16];
						rf.read(systemId, 0, systemId.length);

				    	rf.read(tmpBytes, 0, 4); // services data size
				    	int servicesDataSize = BufferUtils.byteArrayToInt(tmpBytes, 0, 4);

			    		byte []serviceData = null;
			    		if (servicesDataSize > 0) {
				    		serviceData = new byte[servicesDataSize];
				    		rf.read(serviceData, 0, servicesDataSize);					
			    		}

			    		PlayReadyMediaInfo pri = new PlayReadyMediaInfo();
			    		pri.setSystemId(systemId);
			    		pri.setExtraData(serviceData);
			    		atom.setPlayReadyInfo(pri);
			    	}
					// Re-seeking from the payload start leaves the reader at the next sibling for
					// both matched and unmatched uuid boxes.
					rf.seek(position);
					skipBytesLong(rf, currentAtom.getDataSize());
				}
				else {
					skipBytesLong(rf, currentAtom.getDataSize());
				}
				bytesCounted += currentAtom.getSize();
				if (currentAtom.getSize() <= 0) {
					throw new Exception("QTUtils.parseAtommoov: bad atom size: " + currentAtom.getSize());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return atom;
	}

	/**
	 * Parses one trak, attaching its mdia, udta, tkhd and edit list. The tkhd branch assigns the
	 * track ID from the header and a track index from a counter in parseContext that grows with
	 * each tkhd across the file. It also registers the track with moov under its ID, so traf can
	 * later find it by ID.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader rf, QTAtommoov moovAtom, QTAtom parentAtom, QTParseContext parseContext) throws Exception {
		QTAtomtrak atom = null;
		try {
			atom = new QTAtomtrak(parentAtom);
			QTAtom currentAtom = null;
			long bytesCounted = 0;
	    	byte []tmpBytes = new byte[4];
			while (bytesCounted < parentAtom.getDataSize()) {
				currentAtom = readAtomHeader(rf);
				if (currentAtom == null) {
					break;
				}
				if (currentAtom.isType("mdia")) {
					atom.setMdiaAtom(parseAtommdia(rf, currentAtom, parseContext));
				}
				else if (currentAtom.isType("udta")) {
					atom.setUdtaAtom(parseAtomudta(rf, currentAtom, parseContext));
				}
				else if (currentAtom.isType("tkhd")) {
					QTAtomtkhd tkhd = parseAtomtkhd(rf, currentAtom, parseContext);
					atom.setTkhdAtom(tkhd);
					// The 4-byte track ID, held as a long, is narrowed to int for the track and
					// the moov lookup.
					int trackId = (int)tkhd.getTrackId();
					atom.setTrackId(trackId);
					int trackIndex = parseContext.getAndIncTrackIndex();
					atom.setTrackIndex(trackIndex);
					moovAtom.putTrack(trackId, atom);
				}
				else if (currentAtom.isType("edts")) {
					parseAtomedts(rf, currentAtom, atom, parseContext);
				}
				else {
					skipBytesLong(rf, currentAtom.getDataSize());
				}
				bytesCounted += currentAtom.getSize();
				if (currentAtom.getSize() <= 0) {
					throw new Exception("QTUtils.parseAtomtrak: bad atom size: "+currentAtom.getSize());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return atom;
	}

	/**
	 * Reads the edit list from an edts box and appends each elst entry to the track. The finally
	 * block re-positions the reader at the end of edts even when parsing throws.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader rf, QTAtom parentAtom, QTAtomtrak trakAtom, QTParseContext parseContext) throws Exception {
		QTAtomedts atom = null;
		long filePos = rf.getFilePointer();
		try {
			atom = new QTAtomedts(parentAtom);
			QTAtom currentAtom = null;
			long bytesCounted = 0;
	    	byte []tmpBytes = new byte[8];
			while (bytesCounted < parentAtom.getDataSize()) {
				currentAtom = readAtomHeader(rf);
				if (currentAtom == null)
					break;

				if (currentAtom.isType("elst")) {
			    	rf.read(tmpBytes, 0, 1);
			    	int version = ((int)tmpBytes[0]) & 0xff;
			    	// Version 1 uses 8-byte duration and media time fields, and version 0 uses
			    	// 4-byte fields; the rate is a 4-byte 16.16 fixed-point value in both.
			    	int fieldSize = version == 1 ? 8 : 4;
			    	rf.read(tmpBytes, 0, 3);
			    	int flags = BufferUtils.byteArrayToInt(tmpBytes, 0, 3);

			    	rf.read(tmpBytes, 0, 4);
			    	int entryCount = BufferUtils.byteArrayToInt(tmpBytes, 0, 4);
	
			    	for(int i = 0; i < entryCount; i++) {
				    	QTEditListEntry editListEntry = new QTEditListEntry();
				    	rf.read(tmpBytes, 0, fieldSize);
				    	editListEntry.trackDuration = BufferUtils.byteArrayToLong(tmpBytes, 0, fieldSize);

				    	rf.read(tmpBytes, 0, fieldSize);
				    	editListEntry.mediaTime = version == 1 ? BufferUtils.byteArrayToLong(tmpBytes, 0, 8) : BufferUtils.byteArrayToInt(tmpBytes, 0, 4);

				    	rf.read(tmpBytes, 0, 4);
				    	// Dividing by 65536 converts 16.16 fixed point, so a raw value of 65536
				    	// gives a rate of 1.0.
				    	editListEntry.mediaRate = ((double)BufferUtils.byteArrayToInt(tmpBytes, 0, 4))/65536.0;

				    	trakAtom.addEditListEntry(editListEntry);
			    	}
				}
				else
    				skipBytesLong(rf, currentAtom.getDataSize());
	    		
				bytesCounted += currentAtom.getSize();
				if (currentAtom.getSize() <= 0) {
					throw new Exception("QTUtils.parseAtomedts: bad atom size: "+currentAtom.getSize());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		finally {
			rf.seek(filePos);
			skipBytesLong(rf, parentAtom.getDataSize());
		}
		return atom;
	}

	/**
	 * Reads a tkhd into a QTAtomtkhd: version and flags, creation and modification times, track
	 * ID, duration, layer, alternate group, volume, and width and height. An empty payload yields
	 * an atom with none of these set. The finally block moves the reader to the end of the box
	 * whatever happened.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader rf, QTAtom parentAtom, QTParseContext parseContext) throws Exception {
		QTAtomtkhd atom = null;
		long filePos = rf.getFilePointer();
		try {
			atom = new QTAtomtkhd(parentAtom);
	    	byte []tmpBytes = new byte[4];
	    	byte []longBytes = new byte[8];
	    	if (0 < parentAtom.getDataSize()) {
		    	rf.read(tmpBytes, 0, 1);
		    	int version = ((int)tmpBytes[0]) & 0xff;
		    	
		    	rf.read(tmpBytes, 0, 3);
		    	int flags = BufferUtils.byteArrayToInt(tmpBytes, 0, 3);
		    	atom.setFlags(flags);
		    	
		    	// Any version above 0 is read with 64-bit times and duration, and version 0 with
		    	// 32-bit ones; the track ID is 4 bytes in both.
		    	if (version > 0) {
			    	rf.read(longBytes, 0, 8);
			    	long creationTime = BufferUtils.byteArrayToLong(longBytes, 0, 8);
			    	atom.setCreationTime(creationTime);
			    	
			    	rf.read(longBytes, 0, 8);
			    	long modificationTime = BufferUtils.byteArrayToLong(longBytes, 0, 8);
			    	atom.setModificationTime(modificationTime);
			    	
			    	rf.read(tmpBytes, 0, 4);
			    	long trackId = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
			    	atom.setTrackId(trackId);
	
			    	rf.seek(rf.getFilePointer() + 4); // reserved
			    	
			    	rf.read(longBytes, 0, 8);
			    	long duration = BufferUtils.byteArrayToLong(longBytes, 0, 8);
			    	atom.setDuration(duration);
	
		    	}
		    	else {
			    	rf.read(tmpBytes, 0, 4);
			    	long creationTime = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
			    	atom.setCreationTime(creationTime);
			    	
			    	rf.read(tmpBytes, 0, 4);
			    	long modificationTime = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
			    	atom.setModificationTime(modificationTime);
			    	
			    	rf.read(tmpBytes, 0, 4);
			    	long trackId = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
			    	atom.setTrackId(trackId);
	
			    	rf.seek(rf.getFilePointer() + 4); // reserved
	
			    	rf.read(tmpBytes, 0, 4);
			    	long duration = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
			    	atom.setDuration(duration);
			    }
				
		    	// Reserved bytes come next, then the 2-byte layer, alternate group and volume, 2
		    	// reserved bytes and the 36-byte matrix, all before width and height.
		    	rf.seek(rf.getFilePointer() + 8); // reserved
		    	rf.read(tmpBytes, 0, 2);
		    	atom.setLayer(BufferUtils.byteArrayToInt(tmpBytes, 0, 2));
		
		    	rf.read(tmpBytes, 0, 2);
		    	atom.setAlternateGroup(BufferUtils.byteArrayToInt(tmpBytes, 0, 2));
		
		    	rf.read(tmpBytes, 0, 2);
		    	atom.setVolume(BufferUtils.byteArrayToInt(tmpBytes, 0, 2));
		
		    	rf.seek(rf.getFilePointer() + 2); // reserved
		    	rf.seek(rf.getFilePointer() + 36); // matrix
		    	
		    	rf.read(tmpBytes, 0, 4);
		    	long width = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
		    	// Width and height are 16.16 fixed point; shifting right by 16 keeps the integer
		    	// part, so 0x07800000 becomes 1920.
		    	width = width >> 16;
		    	atom.setTrackWidth(width);
		
		    	rf.read(tmpBytes, 0, 4);
		    	long height = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
		    	height = height >> 16;
		    	atom.setTrackHeight(height);
	    	}
		} catch (Exception e) {
			throw e;
		}
		finally {
			rf.seek(filePos);
			skipBytesLong(rf, parentAtom.getDataSize());
		}
		return atom;
	}

	/**
	 * Parses an mdia box: mdhd gives timescale, duration and language, hdlr gives the 4-character
	 * handler subtype, and minf is parsed fully; other children are skipped. mdhd and hdlr are
	 * read by offset and then re-positioned to their ends.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader rf, QTAtom parentAtom, QTParseContext parseContext) throws Exception {
		QTAtommdia atom = null;
		try {
			atom = new QTAtommdia(parentAtom);
			QTAtom currentAtom = null;
			long bytesCounted = 0;
	    	byte []tmpBytes = new byte[4];
			while (bytesCounted < parentAtom.getDataSize()) {
				currentAtom = readAtomHeader(rf);
				if (currentAtom == null)
					break;

				if (currentAtom.isType("mdhd")) {
					long filePos = rf.getFilePointer();
			    	rf.read(tmpBytes, 0, 1);
			    	int version = ((int)tmpBytes[0]) & 0xff;
			    	
			    	rf.seek(rf.getFilePointer() + 3); // flags
			    	
			    	// Version 1 has 8-byte creation and modification times and an 8-byte duration,
			    	// and version 0 has 4-byte ones; the timescale between them is 4 bytes in
			    	// both.
			    	if (version == 1)
			    		rf.seek(rf.getFilePointer() + 16); // creation mod time
			    	else
			    		rf.seek(rf.getFilePointer() + 8); // creation mod time
			    	
			    	rf.read(tmpBytes, 0, 4);
			    	long timescale = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
			    	
			    	long duration = 0;
			    	if (version == 1) {
				    	byte []longBytes = new byte[8];
				    	rf.read(longBytes, 0, 8);
				    	duration = BufferUtils.byteArrayToLong(longBytes, 0, 8);
			    	}
			    	else {
				    	rf.read(tmpBytes, 0, 4);
				    	duration = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
			    	}
			    	
			    	
			    	atom.setTimescale(timescale);
			    	atom.setDuration(duration);
			    	
			    	rf.read(tmpBytes, 0, 2);
			    	int language = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);
			    	atom.setLanguage(language);
			    	
		    		rf.seek(filePos);
					skipBytesLong(rf, currentAtom.getDataSize());
				}
				else if (currentAtom.isType("hdlr")) {
					long filePos = rf.getFilePointer();

					// Skips version/flags and the 4-byte component type to reach the subtype.
					rf.seek(rf.getFilePointer() + 8); // version, flags, component type

			    	rf.read(tmpBytes, 0, 4);
			    	atom.setSubType(new String(tmpBytes, "ISO-8859-1"));
			    	
		    		rf.seek(filePos);
					skipBytesLong(rf, currentAtom.getDataSize());
				}
				else if (currentAtom.isType("minf")) {
					atom.setMinfAtom(parseAtomminf(rf, currentAtom, parseContext));
				}
				else {
					skipBytesLong(rf, currentAtom.getDataSize());
				}
				bytesCounted += currentAtom.getSize();
				if (currentAtom.getSize() <= 0) {
					throw new Exception("QTUtils.parseAtommdia: bad atom size: "+currentAtom.getSize());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return atom;
	}

	/**
	 * Parses minf in two passes over the same payload: the first finds the media header box and
	 * sets the media type, and the second parses stbl with that type. The two passes let stbl be
	 * read with the right type even if it precedes the media header.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader rf, QTAtom parentAtom, QTParseContext parseContext) throws Exception {
		QTAtomminf atom = null;
		try {
			atom = new QTAtomminf(parentAtom);
			QTAtom currentAtom = null;
			long filePos = rf.getFilePointer();
			long bytesCounted = 0;
			while (bytesCounted < parentAtom.getDataSize()) {
				currentAtom = readAtomHeader(rf);
				// vmhd maps to "vide", smhd to "soun", hmhd to "hint", and both nmhd and gmhd to
				// "text"; if several appear, the last match wins.
				if (currentAtom.isType("vmhd")) {
					atom.setMinfType("vide");
				}
				else if (currentAtom.isType("smhd")) {
					atom.setMinfType("soun");
				}
				else if (currentAtom.isType("hmhd")) {
					atom.setMinfType("hint");
				}
				else if (currentAtom.isType("nmhd")) {
					atom.setMinfType("text");
				}
				else if (currentAtom.isType("gmhd")) {
					atom.setMinfType("text");
				}
				
				QTUtils.skipBytesLong(rf, currentAtom.getDataSize());
				bytesCounted += currentAtom.getSize();
				if (currentAtom.getSize() <= 0) {
					throw new Exception("QTUtils.parseAtomminf: bad atom size: "+currentAtom.getSize());
				}
			}

			// Rewinds to the first child for the second pass.
			rf.seek(filePos);
			bytesCounted = 0;
			while (bytesCounted < parentAtom.getDataSize()) {
				currentAtom = readAtomHeader(rf);
				if (currentAtom == null) {
					break;
				}
				if (currentAtom.isType("stbl")) {
					atom.setStblAtom(parseAtomstbl(rf, currentAtom, atom.getMinfType(), parseContext));
				}
				else {
					QTUtils.skipBytesLong(rf, currentAtom.getDataSize());
				}
				bytesCounted += currentAtom.getSize();
				if (currentAtom.getSize() <= 0) {
					throw new Exception("QTUtils.parseAtomminf: bad atom size: "+currentAtom.getSize());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return atom;
	}

	/**
	 * Parses the stbl sample table: stts, stss, stsc, stsz, stco/co64 and ctts become integer or
	 * long tables, and stsd yields codec configuration, dimensions, audio format and protection
	 * info. Each table box is re-positioned to its end afterward, and table sizes are checked
	 * against the stbl payload before allocation.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader rf, QTAtom parentAtom, String minfType, QTParseContext parseContext) throws Exception {
		QTAtomstbl atom = null;
		try {
			atom = new QTAtomstbl(parentAtom);
			QTAtom currentAtom = null;
			long bytesCounted = 0;
	    	byte []tmpBytes = new byte[4];
	    	byte []longBytes = new byte[8];
			while (bytesCounted < parentAtom.getDataSize()) {
				currentAtom = readAtomHeader(rf);
				if (currentAtom == null) {
					break;
				}
				if (currentAtom.isType("stts")) {
					long filePointer = rf.getFilePointer();
				    // Skips version and flags; the next 4 bytes are the entry count.
				    rf.seek(rf.getFilePointer() + 4); // flags
				    rf.read(tmpBytes, 0, 4);
				    int sampleCount = BufferUtils.byteArrayToInt(tmpBytes);
				    if (sampleCount > 0) {
					    // Each stts entry is 8 bytes: two 4-byte ints (sample count, sample
					    // delta). The negative check catches int overflow: 300,000,000 entries
					    // times 8 exceeds Integer.MAX_VALUE and wraps negative.
					    int itemSize = 8;
					    int dataLength = itemSize * sampleCount;
				    	IRandomAccessReader rindex = parseContext.getIndexFilePtr();
				    	int indexBufferSize = parseContext.getIndexBufferSize();
				    	if (dataLength < 0 || dataLength > parentAtom.getDataSize())
				    		throw new Exception("QTUtils.parseAtomstbl: " + currentAtom + " data length: "+dataLength+" stbl size: "+parentAtom.getDataSize());
					    IFastIntBuffer timeToSample = null;
				    	// When parseContext has an index reader and the table exceeds the index
				    	// buffer size, a FastIntBuffer is set up with that reader, the table's
				    	// file position, its total size and the buffer size instead of the bytes
				    	// being read now. Otherwise the whole table is read into memory as a
				    	// FastIntDirect. For example, 1000 entries are 8000 bytes, so with a
				    	// 4096-byte buffer they take the first path.
				    	if (rindex != null && dataLength > indexBufferSize) {
				    		timeToSample = new FastIntBuffer();
				    		timeToSample.setName(minfType+"-timeToSample");
				    		timeToSample.setEntrySize(itemSize);
				    		timeToSample.setDataSize(itemSize/2);
				    		timeToSample.setBufferSize(indexBufferSize);
				    		timeToSample.setRandomAccessReader(rindex);
				    		// The start position is the current pointer, just past the entry
				    		// count, i.e. the first table entry.
				    		timeToSample.setRandomAccessReaderStartPos(rf.getFilePointer());
							timeToSample.setTotalSize(dataLength);
				    		timeToSample.allocateBuffer();
				    		parseContext.incIndexRefCount();
				    	}
				    	else {
				    		timeToSample = new FastIntDirect();
				    		timeToSample.setName(minfType+"-timeToSample");
				    		timeToSample.setEntrySize(itemSize);
							timeToSample.setDataSize(itemSize/2);
							byte[] data = new byte[dataLength];
					        rf.read(data, 0, data.length);
							timeToSample.setData(data);
				    		parseContext.incIndexRefCount();
				    	}
				    	atom.setTimeToSample(timeToSample);
				    }
				    rf.seek(filePointer);
		    		skipBytesLong(rf, currentAtom.getDataSize());
				}
				else if (currentAtom.isType("stss")) {
					long filePointer = rf.getFilePointer();
				    rf.seek(rf.getFilePointer() + 4); // flags
				    rf.read(tmpBytes, 0, 4);
				    int sampleCount = BufferUtils.byteArrayToInt(tmpBytes);
			    	// A zero count in stss is replaced by the number of 4-byte entries the payload
			    	// holds after version/flags and count, so a 48-byte payload gives 10.
			    	if (sampleCount == 0) {
			    		sampleCount = (int)((currentAtom.getDataSize() - 8) / 4);
			    	}
				    if (sampleCount > 0) {
				    	int itemSize = 4;
					    int dataLength = itemSize * sampleCount;
				    	IRandomAccessReader rindex = parseContext.getIndexFilePtr();
				    	int indexBufferSize = parseContext.getIndexBufferSize();
				    	if (dataLength < 0 || dataLength > parentAtom.getDataSize())
				    		throw new Exception("QTUtils.parseAtomstbl: " + currentAtom + " data length: "+dataLength+" stbl size: "+parentAtom.getDataSize());
					    IFastLongBuffer syncSamples = null;
				    	if (rindex != null && dataLength > indexBufferSize) {
				    		syncSamples = new FastLongBuffer();
				    		syncSamples.setName(minfType+"-syncSamples");
				    		syncSamples.setEntrySize(itemSize);
				    		syncSamples.setDataSize(itemSize);
				    		syncSamples.setBufferSize(indexBufferSize);
				    		syncSamples.setRandomAccessReader(rindex);
				    		syncSamples.setRandomAccessReaderStartPos(rf.getFilePointer());
							syncSamples.setTotalSize(dataLength);
				    		syncSamples.allocateBuffer();
				    		syncSamples.generateIndex();
				    		parseContext.incIndexRefCount();
				    	}
				    	else {
				    		syncSamples = new FastLongDirect();
				    		syncSamples.setName(minfType+"-syncSamples");
				    		syncSamples.setEntrySize(itemSize);
				    		syncSamples.setDataSize(itemSize);
				    		byte[] data = new byte[dataLength];
					        rf.read(data, 0, data.length);
				    		syncSamples.setData(data);
				    		parseContext.incIndexRefCount();
				    	}
				    	atom.setSyncSamples(syncSamples);
				    }
				    parseContext.incIndexRefCount();
				    rf.seek(filePointer);
		    		skipBytesLong(rf, currentAtom.getDataSize());
				}
				else if (currentAtom.isType("stsc")) {
					long filePointer = rf.getFilePointer();
				    rf.seek(rf.getFilePointer() + 4); // flags
				    rf.read(tmpBytes, 0, 4);
				    int sampleCount = BufferUtils.byteArrayToInt(tmpBytes);
				    if (sampleCount > 0) {
				    	// Each stsc entry is three 4-byte ints (first chunk, samples per chunk and
				    	// sample description index), hence a data size of 12/3.
				    	int itemSize = 12;
					    int dataLength = itemSize * sampleCount;
				    	IRandomAccessReader rindex = parseContext.getIndexFilePtr();
				    	int indexBufferSize = parseContext.getIndexBufferSize();
				    	if (dataLength < 0 || dataLength > parentAtom.getDataSize())
				    		throw new Exception("QTUtils.parseAtomstbl: " + currentAtom + " data length: "+dataLength+" stbl size: "+parentAtom.getDataSize());
					    IFastIntBuffer sampleToChunk = null;
				    	if (rindex != null && dataLength > indexBufferSize) {
				    		sampleToChunk = new FastIntBuffer();
				    		sampleToChunk.setName(minfType+"-sampleToChunk");
				    		sampleToChunk.setEntrySize(itemSize);
				    		sampleToChunk.setDataSize(itemSize/3);
				    		sampleToChunk.setBufferSize(indexBufferSize);
				    		sampleToChunk.setRandomAccessReader(rindex);
				    		sampleToChunk.setRandomAccessReaderStartPos(rf.getFilePointer());
							sampleToChunk.setTotalSize(dataLength);
				    		sampleToChunk.allocateBuffer();
				    		parseContext.incIndexRefCount();
		    	    	}
		    	    	else {
		    	    		sampleToChunk = new FastIntDirect();
				    		sampleToChunk.setName(minfType+"-sampleToChunk");
				    		sampleToChunk.setEntrySize(itemSize);
							sampleToChunk.setDataSize(itemSize/3);
							byte[] data = new byte[dataLength];
					        rf.read(data, 0, data.length);
							sampleToChunk.setData(data);
				    		parseContext.incIndexRefCount();
		    	    	}
		    	    	atom.setSampleToChunk(sampleToChunk);
				    }
		    		rf.seek(filePointer);
		    		skipBytesLong(rf, currentAtom.getDataSize());
				}
				else if (currentAtom.isType("stsz")) {
					long filePointer = rf.getFilePointer();
				    rf.seek(rf.getFilePointer() + 4); // flags
				    rf.read(tmpBytes, 0, 4);
				    int sampleSize = BufferUtils.byteArrayToInt(tmpBytes);
				    // A non-zero default size means every sample has that size and no per-sample
				    // table is read; only when it is 0 are a count and a 4-byte size per sample
				    // read.
				    if (sampleSize != 0) {
				    	atom.setSampleSize(sampleSize);
				    }
				    else {
					    rf.read(tmpBytes, 0, 4);
					    int sampleCount = BufferUtils.byteArrayToInt(tmpBytes);

					    int itemSize = 4;
					    int dataLength = itemSize * sampleCount;
				    	if (dataLength < 0 || dataLength > parentAtom.getDataSize())
				    		throw new Exception("QTUtils.parseAtomstbl: " + currentAtom + " data length: "+dataLength+" stbl size: "+parentAtom.getDataSize());
				    	
					    if (sampleCount > 0) {
					    	IRandomAccessReader rindex = parseContext.getIndexFilePtr();
					    	int indexBufferSize = parseContext.getIndexBufferSize();
						    IFastIntBuffer sampleSizes = null;
					    	if (rindex != null && dataLength > indexBufferSize) {
					    		sampleSizes = new FastIntBuffer();
					    		sampleSizes.setName(minfType+"-sampleSizes");
					    		sampleSizes.setEntrySize(itemSize);
					    		sampleSizes.setDataSize(itemSize);
					    		sampleSizes.setBufferSize(indexBufferSize);
					    		sampleSizes.setRandomAccessReader(rindex);
					    		sampleSizes.setRandomAccessReaderStartPos(rf.getFilePointer());
								sampleSizes.setTotalSize(dataLength);
					    		sampleSizes.allocateBuffer();
					    		parseContext.incIndexRefCount();
			    	    	}
			    	    	else {
			    	    		sampleSizes = new FastIntDirect();
					    		sampleSizes.setName(minfType+"-sampleSizes");
					    		sampleSizes.setEntrySize(itemSize);
					    		sampleSizes.setDataSize(itemSize);
								byte[] data = new byte[dataLength];
						        rf.read(data, 0, data.length);
								sampleSizes.setData(data);
					    		parseContext.incIndexRefCount();
			    	    	}
					    	atom.setSampleSizes(sampleSizes);
					    	atom.setSampleCount(sampleCount);
					    }
				    }
				    rf.seek(filePointer);
		    		skipBytesLong(rf, currentAtom.getDataSize());
				}
				else if (currentAtom.isType("stco") || currentAtom.isType("co64")) {
					long filePointer = rf.getFilePointer();
				    rf.seek(rf.getFilePointer() + 4); // flags
				    rf.read(tmpBytes, 0, 4);
				    int entryCount = BufferUtils.byteArrayToInt(tmpBytes);
				    // stco stores 4-byte chunk offsets and co64 stores 8-byte ones; the same table
				    // type holds both, with the entry size set to match.
				    int chunkFileOffsetEntrySize = 4;
				    if (currentAtom.isType("co64"))
				    	chunkFileOffsetEntrySize = 8;
					if (entryCount > 0) {
					    int dataLength = chunkFileOffsetEntrySize * entryCount;
				    	IRandomAccessReader rindex = parseContext.getIndexFilePtr();
				    	int indexBufferSize = parseContext.getIndexBufferSize();
				    	if (dataLength < 0 || dataLength > parentAtom.getDataSize())
				    		throw new Exception("QTUtils.parseAtomstbl: " + currentAtom + " data length: "+dataLength+" stbl size: "+parentAtom.getDataSize());
						IFastLongBuffer chunkOffsets = null;
				    	if (rindex != null && dataLength > indexBufferSize) {
				    		chunkOffsets = new FastLongBuffer();
				    		chunkOffsets.setName(minfType+"-chunkOffsets");
				    		chunkOffsets.setEntrySize(chunkFileOffsetEntrySize);
				    		chunkOffsets.setDataSize(chunkFileOffsetEntrySize);
				    		chunkOffsets.setBufferSize(indexBufferSize);
				    		chunkOffsets.setRandomAccessReader(rindex);
				    		chunkOffsets.setRandomAccessReaderStartPos(rf.getFilePointer());
							chunkOffsets.setTotalSize(dataLength);
				    		chunkOffsets.allocateBuffer();
				    		parseContext.incIndexRefCount();
		    	    	}
		    	    	else {
		    	    		chunkOffsets = new FastLongDirect();
				    		chunkOffsets.setName(minfType+"-chunkOffsets");
				    		chunkOffsets.setEntrySize(chunkFileOffsetEntrySize);
				    		chunkOffsets.setDataSize(chunkFileOffsetEntrySize);
							byte[] data = new byte[dataLength];
					        rf.read(data, 0, data.length);
							chunkOffsets.setData(data);
				    		parseContext.incIndexRefCount();
		    	    	}
		    	    	atom.setChunkOffsets(chunkOffsets);
					}
					rf.seek(filePointer);
		    		skipBytesLong(rf, currentAtom.getDataSize());
				}
				else if (currentAtom.isType("ctts")) {
					long filePointer = rf.getFilePointer();
				    // ctts is always read into memory: the payload minus version/flags and count
				    // is stored as 8-byte entries of two 4-byte values.
				    int dataLength = (int)currentAtom.getDataSize() - 8;
			    	if (dataLength < 0 || dataLength > parentAtom.getDataSize())
			    		throw new Exception("QTUtils.parseAtomstbl: " + currentAtom + " data length: "+dataLength+" stbl size: "+parentAtom.getDataSize());
				    byte[]data = new byte[dataLength];
				    rf.seek(filePointer + 8); // version, flags and entry count
				    rf.read(data, 0, data.length);
				    IFastIntBuffer cttsValues = new FastIntDirect();
				    cttsValues.setData(data);
				    cttsValues.setEntrySize(8);
				    cttsValues.setDataSize(4);
				    atom.setCttsValues(cttsValues);
				    rf.seek(filePointer);
		    		skipBytesLong(rf, currentAtom.getDataSize());
			    	parseContext.incIndexRefCount();
				}
				else if (currentAtom.isType("stsd")) {
					long filePointer = rf.getFilePointer();
				    rf.seek(rf.getFilePointer() + 4); // flags
				    rf.read(tmpBytes, 0, 4);
				    // Each stsd entry starts with a 4-byte length and a 4-character format,
				    // recorded through addDataType. int1 counts the bytes consumed in the entry,
				    // including that 8-byte header, so len - int1 is what remains for nested
				    // boxes.
				    int entryCount = BufferUtils.byteArrayToInt(tmpBytes);
				    int int1 = 0;
				    String recType = null;
				    long recFilePointer = 0;
				    for(int i1 = 0; i1 < entryCount; i1++) {
					    AVCCData avccData = null;
					    HVCCData hvccData = null;
					    ESDSData esdsData = null;
					    DOPSData dopsData = null;
				    	int1 = 0;
				    	rf.read(tmpBytes, 0, 4);
				    	int1 += 4;
				    	int len = BufferUtils.byteArrayToInt(tmpBytes);
				    	
                    	rf.read(tmpBytes, 0, 4);
                    	int1 += 4;
                    	recType = new String(tmpBytes, "ISO-8859-1");
                    	atom.addDataType(recType);
                    	// Start of the entry's body; used at the end to jump to the next entry at
                    	// recFilePointer + len - 8, whatever the body parsing consumed.
                    	recFilePointer = rf.getFilePointer();
                    	
						// A tx3g entry is read field by field into QTTX3GData. When at least 8
						// bytes remain, a font table follows: size, type and a 2-byte count, then
						// per font a 2-byte ID, a 1-byte name length and the UTF-8 name.
						if (recType.equals("tx3g")) {
							QTTX3GData tx3gData = new QTTX3GData();
							rf.read(tmpBytes, 0, 4);
							int1 += 4;
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(tmpBytes, 0, 4);

							rf.read(tmpBytes, 0, 2);
							int1 += 2;
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);

							rf.read(tmpBytes, 0, 2);
							int1 += 2;
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);
							
							rf.read(tmpBytes, 0, 4);
							int1 += 4;
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(tmpBytes, 0, 4);
							
							rf.read(tmpBytes, 0, 1);
							int1 += 1;
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(tmpBytes, 0, 1);
							
							rf.read(tmpBytes, 0, 1);
							int1 += 1;
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(tmpBytes, 0, 1);
							
							rf.read(tmpBytes, 0, 4);
							int1 += 4;
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
							
							for(int i = 0; i < tx3gData.textBox.length; i++) {
								rf.read(tmpBytes, 0, 2);
								int1 += 2;
								tx3gData.textBox[i] = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);
							}
							
							rf.read(tmpBytes, 0, 2);
							int1 += 2;
							tx3gData.startChar = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);

							rf.read(tmpBytes, 0, 2);
							int1 += 2;
							tx3gData.endChar = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);

							rf.read(tmpBytes, 0, 2);
							int1 += 2;
							tx3gData.fontId = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);

							rf.read(tmpBytes, 0, 1);
							int1 += 1;
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(tmpBytes, 0, 1);

							rf.read(tmpBytes, 0, 1);
							int1 += 1;
							tx3gData.fontSize = BufferUtils.byteArrayToInt(tmpBytes, 0, 1);

							rf.read(tmpBytes, 0, 4);
							int1 += 4;
							tx3gData.textColor = BufferUtils.byteArrayToLong(tmpBytes, 0, 4);
							
							
							if (len - int1 >= 8) {
								rf.read(tmpBytes, 0, 4);
								int1 += 4;
								int fontTableSize = BufferUtils.byteArrayToInt(tmpBytes);
								rf.read(tmpBytes, 0, 4);
								int1 += 4;
								rf.read(tmpBytes, 0, 2);
								int1 += 2;
								int fontCount = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);
								for(int i2 = 0; i2 < fontCount; i2++) {
									// A failure reading one font is logged with the client ID, and
									// the loop moves on to the next font.
									try {
										QTTX3GFont font = new QTTX3GFont();
										
										rf.read(tmpBytes, 0, 2);
										int1 += 2;
										font.fontId = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);
										
										rf.read(tmpBytes, 0, 1);
										int1 += 1;
										int fontNameSize = BufferUtils.byteArrayToInt(tmpBytes, 0, 1);
										byte[] fontNameBytes = new byte[fontNameSize];
										rf.read(fontNameBytes, 0, fontNameSize);
										font.fontName = new String(fontNameBytes, "UTF-8");
										
										tx3gData.fonts.put(font.fontId, font);
									} catch (Exception e) {
										WMSLoggerFactory.getLogger(QTUtils.class).error("QTUtils.parseAtomstbl["+parseContext.getClientId() + "]: tx3g font: ", e);
									}
								}
							}
							atom.setTX3GData(tx3gData);
				    	}

				    	// For video entries, 24 bytes of fixed sample entry fields come before
				    	// width and height. The visual fields end 78 bytes into the body, so child
				    	// boxes begin at int1 86; for example, len 150 leaves 64 bytes of child
				    	// boxes.
				    	if (minfType.equals("vide")) {
	    					rf.seek(rf.getFilePointer() + 24);
	    					int1 += 24;
	    					
	    					rf.read(tmpBytes, 0, 2);
	    					int1 += 2;
	    					int width = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);
	    					
	    					rf.read(tmpBytes, 0, 2);
	    					int1 += 2;
	    					int height = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);
	    					
	    					rf.read(tmpBytes, 0, 4);
	    					int1 += 4;
	    					// Resolutions are 16.16 fixed point; the shift keeps the integer part,
	    					// so 0x00480000 becomes 72.
	    					int horizres = BufferUtils.byteArrayToInt(tmpBytes, 0, 4) >> 16;
	    					
	    					rf.read(tmpBytes, 0, 4);
	    					int1 += 4;
	    					int vertres = BufferUtils.byteArrayToInt(tmpBytes, 0, 4) >> 16;
	    					
	    					rf.seek(rf.getFilePointer() + 4); // reserved
	    					int1 += 4;
	    					
	    					rf.read(tmpBytes, 0, 2);
	    					int1 += 2;
	    					int framesPerSample = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);
	    					
	    					
	    					atom.setFrameWidth(width);
	    					atom.setFrameHeight(height);
	    					// Display size starts equal to the coded frame size; a decoded avcC or
	    					// hvcC with positive display dimensions replaces it below.
	    					atom.setDisplayWidth(width);
	    					atom.setDisplayHeight(height);
	    					atom.setHorizontalResolution(horizres);
	    					atom.setVerticalResolution(vertres);
	    					atom.setFramesPerSample(framesPerSample);
	    					rf.seek(rf.getFilePointer() + 32);  // compressor name
	    					int1 += 32;
	    					
	    					rf.seek(rf.getFilePointer() + 4); // data depth + reserved
	    					int1 += 4;
	    					
	    					int chunkCount = 0;
	    					// Walks the nested boxes of the sample entry, handling each by type
	    					// and then placing the reader at chunkFilePointer + chunkLen - 8, the
	    					// start of the next box. A non-positive payload stops the walk rather
	    					// than re-reading the same bytes, and a warning is logged when the
	    					// hundredth box is reached.
	    					while (len - int1 >= 8) {
		    					rf.read(tmpBytes, 0, 4);
		    			    	int1 += 4;
		    			    	int chunkLen = BufferUtils.byteArrayToInt(tmpBytes);
		                    	
		                    	rf.read(tmpBytes, 0, 4);
		                    	int1 += 4;
		                    	String chunkType = new String(tmpBytes, "ISO-8859-1");
		                    	
		                    	long chunkFilePointer = rf.getFilePointer();
		                    	chunkCount++;
		                    	if (chunkCount == 100)
		                    		WMSLoggerFactory.getLogger(QTUtils.class).warn("QTUtils.parseAtomstbl: " + rf.getPath() + ": many entries in sample description: " + chunkType + " count: " + chunkCount + " minfType: " + minfType);
		                    	
		                    	
				            	// The avcC payload is copied whole, then re-read at offsets 1 to 3
				            	// for profile, profile compatibility and level, skipping the
				            	// configuration version byte.
				            	if (chunkType.equals("avcC")) {
				    				long chunkStartPos = rf.getFilePointer();
				            		if (chunkLen < 8 || chunkLen > parentAtom.getDataSize())
			                    		throw new Exception("QTUtils.parseAtomstbl: bad " + chunkType + " size: "+chunkLen+" stbl size: "+parentAtom.getDataSize());
				            		byte[] avccBytes = new byte[chunkLen-8];
				    				rf.read(avccBytes, 0, chunkLen-8);
				    				
				    				// skip the configuration version byte
				    				rf.seek(chunkStartPos + 1);
				    				rf.read(tmpBytes, 0, 1);
				    				int profile = BufferUtils.byteArrayToInt(tmpBytes, 0, 1);
				    				rf.read(tmpBytes, 0, 1);
				    				int avcProfileCompat = BufferUtils.byteArrayToInt(tmpBytes, 0, 1);
				    				rf.read(tmpBytes, 0, 1);
				    				int level = BufferUtils.byteArrayToInt(tmpBytes, 0, 1);
				    				
				    				avccData = new AVCCData();
				    				avccData.setCodecSpecificBytes(avccBytes);
				    				avccData.setLevel(level);
				    				avccData.setProfile(profile);
				    				avccData.setAvcProfileCompat(avcProfileCompat);
				    				
				    				// Decoding errors from H264Utils are swallowed, so a malformed
				    				// configuration still leaves the raw bytes, profile and level
				    				// in avccData. Frame rate and display size change only when
				    				// the decoded values are positive.
				    				try {
				    					if (avccBytes != null) {
				        					H264CodecConfigInfo info = H264Utils.decodeAVCC(avccBytes, 0);
				        					if (info != null) {
				        						if (info.frameRate > 0)
				        							atom.setFrameRate(info.frameRate);
				        						if (info.displayWidth > 0 && info.displayHeight > 0) {
				        							atom.setDisplayWidth(info.displayWidth);
				        							atom.setDisplayHeight(info.displayHeight);
				        						}
				        						parseContext.incIndexRefCount();
				        					}
				    					}
				    				}
				    				catch(Exception e){}
				    			}
				    			else if (chunkType.equals("hvcC")) {
				            		if (chunkLen < 8 || chunkLen > parentAtom.getDataSize())
			                    		throw new Exception("QTUtils.parseAtomstbl: bad " + chunkType + " size: "+chunkLen+" stbl size: "+parentAtom.getDataSize());
				            		byte[] hevcBytes = new byte[chunkLen-8];
				    				rf.read(hevcBytes, 0, chunkLen-8);

				    				hvccData = new HVCCData();
				    				hvccData.setCodecSpecificBytes(hevcBytes);

				    				// Same handling for HEVC: the payload is kept raw, and when
				    				// decoding succeeds, the profile and level come from the
				    				// decoded info along with frame rate and display size.
				    				try {
				    					if (hevcBytes != null) {
				        					H265CodecConfigInfo info = H265Utils.decodeHVCC(hevcBytes, 0, hevcBytes.length);
				        					if (info != null) {
				        						if (info.getFrameRate() > 0)
				        							atom.setFrameRate(info.getFrameRate());
				        						int dw = info.getDisplayWidth();
				        						int dh = info.getDisplayHeight();
				        						hvccData.setLevel(info.getLevel());
				        						hvccData.setProfile(info.getProfile());

				        						if (dw > 0 && dh > 0) {
				        							atom.setDisplayWidth(dw);
				        							atom.setDisplayHeight(dh);
				        						}
				        						parseContext.incIndexRefCount();
				        					}
				    					}
				    				}
				    				catch(Exception e){}
				    			}
				    			else if (chunkType.equals("sinf")) {
	    							// A synthetic atom header is built for sinf, starting 8 bytes
	    							// before the current pointer with an 8-byte header, so
	    							// parseAtomsinf walks exactly this box's payload.
	    							QTAtom atomsinf = new QTAtom(chunkType, rf.getFilePointer()-8, chunkLen, 8);
			    					atom.setSinfAtom(parseAtomsinf(rf, atomsinf, minfType, parseContext));
			    					parseContext.incIndexRefCount();
				    			}
								rf.seek(chunkFilePointer + chunkLen - 8);
								int1 += chunkLen - 8;
								if (chunkLen - 8 <= 0) {
				                    WMSLoggerFactory.getLogger(QTUtils.class).warn("QTUtils.parseAtomstbl: " + rf.getPath() + ": bad entry size in sample description: " + minfType + ":" + chunkType);
				                    break;
								}
							}
				    	}
				    	else if (minfType.equals("soun")) {
        					// Sound entries start with 6 reserved bytes and the data reference
        					// index, then a 2-byte version and 6 bytes of revision and vendor.
        					// Channels, sample size, compression ID, packet size and the integer
        					// half of a 16.16 sample rate follow; the fraction half is read
        					// without being used. These fields bring int1 to 36.
        					rf.seek(rf.getFilePointer() + 8); // reserved
        					int1 += 8;

        					rf.read(tmpBytes, 0, 2);
        					int1 += 2;
        					int audioVersion = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);

        					rf.seek(rf.getFilePointer() + 6); // reserved
        					int1 += 6;

        					rf.read(tmpBytes, 0, 2);
        					int1 += 2;
        					int audioChannels = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);

        					rf.read(tmpBytes, 0, 2);
        					int1 += 2;
        					int sampleSize = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);
        					
        					rf.read(tmpBytes, 0, 2);
        					int1 += 2;
        					int compressionId = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);
        					
        					rf.read(tmpBytes, 0, 2);
        					int1 += 2;
        					int packetSize = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);
        					
        					rf.read(tmpBytes, 0, 2);
        					int1 += 2;
        					int sampleRate = BufferUtils.byteArrayToInt(tmpBytes, 0, 2);

        					rf.read(tmpBytes, 0, 2);
        					int1 += 2;
        					
        					// Version 1 adds 16 bytes that are skipped. Version 2 reads, after 4
        					// bytes, a 64-bit IEEE double rate and a 4-byte channel count, which
        					// replace the earlier values, then skips to a total of 36 extra bytes.
        					// For example, a double of 48000.0 sets sampleRate to 48000.
        					if (audioVersion == 1) {
        						rf.seek(rf.getFilePointer() + 16);
        						int1 += 16;
        					}
        					else if (audioVersion == 2) {
        						int skipped = 0;
        						int skip = 36;
        						rf.seek(rf.getFilePointer()+4);
        						skipped += 4;
        						int1 += 4;
        						
        						rf.read(longBytes, 0, longBytes.length);
        						skipped += longBytes.length;
        						int1 += longBytes.length;

        						sampleRate = (int)Double.longBitsToDouble(BufferUtils.byteArrayToLong(longBytes, 0, 8));
        						
        						rf.read(tmpBytes, 0, 4);
        						skipped += 4;
        						int1 += 4;
        						audioChannels = BufferUtils.byteArrayToInt(tmpBytes, 0, 4); 

        						// skipped is 16 here, so 20 more bytes are passed to reach 36.
        						rf.seek(rf.getFilePointer()+skip-skipped);
        						int1 += skip-skipped;
        					}
        					
        					atom.setAudioChannels(audioChannels);
        					atom.setSampleRate(sampleRate);
        					
        					int chunkCount = 0;
        					while (len - int1 >= 8) {
		    					rf.read(tmpBytes, 0, 4);
		    			    	int1 += 4;
		    			    	int chunkLen = BufferUtils.byteArrayToInt(tmpBytes);
		                    	
		                    	rf.read(tmpBytes, 0, 4);
		                    	int1 += 4;
		                    	String chunkType = new String(tmpBytes, "ISO-8859-1");

		                    	long chunkFilePointer = rf.getFilePointer();
		                    	chunkCount++;
		                    	if (chunkCount == 100)
		                    		WMSLoggerFactory.getLogger(QTUtils.class).warn("QTUtils.parseAtomstbl: " + rf.getPath() + ": many entries in sample description: " + chunkType + " count: " + chunkCount + " minfType: " + minfType);
		                    	
		                    	
		                    	// esds and dOps are decoded by MP4Utils from the current position;
		                    	// the later seek to the box end makes their exact consumption
		                    	// irrelevant. dac3 and dec3 payloads are stored raw.
		                    	if (chunkType.equals("esds")) {
		            				esdsData = MP4Utils.decodeESDS(rf);
		                    		parseContext.incIndexRefCount();
		                    	}
		                    	else if (chunkType.equals("dOps")) {
		                    		dopsData = MP4Utils.decodeDOPS(rf);
		                    	}
		                    	else if (chunkType.equals("dac3") && chunkLen >= 8) {
	    				        	parseContext.incIndexRefCount();
			        				byte[] dac3Bytes = new byte[chunkLen-8];
			        				rf.read(dac3Bytes, 0, chunkLen-8);
			        				atom.setDAC3Data(dac3Bytes);
		                    	}
		                    	else if (chunkType.equals("dec3") && chunkLen >= 8) {
	    				        	parseContext.incIndexRefCount();
			        				byte[] dec3Bytes = new byte[chunkLen-8];
			        				rf.read(dec3Bytes, 0, chunkLen-8);
			        				atom.setDEC3Data(dec3Bytes);
		                    	}
		                    	else if (chunkType.equals("wave")) {
	    				        	parseContext.incIndexRefCount();
		                    		int ii = 0;
		                    		while (chunkLen - ii >= 8 ) {
				                    	rf.read(tmpBytes, 0, 4);
				                    	ii += 4;
				                    	int l2= BufferUtils.byteArrayToInt(tmpBytes);
				                    	
				                    	rf.read(tmpBytes, 0, 4);
				                    	ii += 4;
				                    	String t2 = new String(tmpBytes, "ISO-8859-1");
				                    	long p2 = rf.getFilePointer();
				                    	
				                    	if (t2.equals("esds")) {
			        						esdsData = MP4Utils.decodeESDS(rf);
				                    	}
				                    	else if (t2.equals("dOps")) {
		                        			dopsData = MP4Utils.decodeDOPS(rf);
				                    	}
				                    	else if (t2.equals("dac3") && l2 >= 8) {
			                        		byte[] dac3Bytes = new byte[l2-8];
				    						rf.read(dac3Bytes, 0, l2-8);
				    						atom.setDAC3Data(dac3Bytes);
				                    	}
				                    	else if (t2.equals("dec3") && l2 >= 8) {
			                        		byte[] dec3Bytes = new byte[l2-8];
				    						rf.read(dec3Bytes, 0, l2-8);
				    						atom.setDEC3Data(dec3Bytes);
				                    	}
				                    	
				                    	
				                    	rf.seek(p2 + l2 - 8);
				                    	ii += l2 - 8;
				                    	if (l2 - 8 <= 0)
				                    		break;
		                    		}
		                    	}
		                    	else if (chunkType.equals("sinf")) {
		    						parseContext.incIndexRefCount();
									QTAtom atomsinf = new QTAtom(chunkType, rf.getFilePointer()-8, chunkLen, 8);
		        					atom.setSinfAtom(parseAtomsinf(rf, atomsinf, minfType, parseContext));
		                    	}
		                    	
		                    	rf.seek(chunkFilePointer + chunkLen - 8);
		                    	int1 += chunkLen - 8;
		                    	if (chunkLen - 8 <= 0) {
			                    	WMSLoggerFactory.getLogger(QTUtils.class).warn("QTUtils.parseAtomstbl: " + rf.getPath() + ": bad entry size in sample description: " + minfType + ":" + chunkType);
			                    	break;
		                    	}
        					}
				    	}
						
				    	// Codec configs are added only when they match the media type, and at most
				    	// one of each kind per sample description entry; a later box of the same
				    	// kind in the entry replaces the earlier one.
				    	if (minfType.equals("vide") && avccData != null) {
				    		atom.addAVCCData(avccData);
				    	}
				    	if (minfType.equals("vide") && hvccData != null) {
				    		atom.addHVCCData(hvccData);
				    	}
				    	if (minfType.equals("soun") && esdsData != null) {
				    		atom.addESDSData(esdsData);
				    	}
				    	if (minfType.equals("soun") && dopsData != null) {
				    		atom.addDOPSData(dopsData);
						}

						// Jumps to the next sample description entry; a non-positive body length
						// stops the entry loop after logging.
						rf.seek(recFilePointer + len - 8);
						if (len - 8 <= 0) {
		                    WMSLoggerFactory.getLogger(QTUtils.class).warn("QTUtils.parseAtomstbl: " + rf.getPath() + ": bad sample description size");
		                    break;
						}
				    }
				    rf.seek(filePointer);
				    skipBytesLong(rf, currentAtom.getDataSize());
				}
				else {
					skipBytesLong(rf, currentAtom.getDataSize());
				}
				bytesCounted += currentAtom.getSize();
				if (currentAtom.getSize() <= 0) {
					throw new Exception("QTUtils.parseAtomstbl: bad atom size: " + currentAtom.getSize());
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return atom;
	}

	/**
	 * Parses a sinf box, collecting the original format from frma. From a schi whose first child
	 * is a uuid matching UUID_TRACKBOX, it also takes the algorithm ID, IV size and key ID. The
	 * values go into one PlayReadyTrackInfo, which is set on the returned atom only if at least
	 * one was found. Each child is re-positioned from its own start, so partial reads do not
	 * affect the next header.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader rf, QTAtom parentAtom, String minfType, QTParseContext parseContext) throws Exception {
		QTAtomsinf atom = null;
		try {
			atom = new QTAtomsinf(parentAtom);
			long filePointer = rf.getFilePointer();
			
			long dataSize = parentAtom.getDataSize();
			long counted = 0;
			byte[] tmpBytes = new byte[4];
			PlayReadyTrackInfo playReadyTrackInfo = null;
			while (counted < dataSize) {
				long pos = rf.getFilePointer();
				QTAtom currentAtom = readAtomHeader(rf);
				if (currentAtom == null)
					break;

				long currentAtomSize = currentAtom.getSize();
				// The size is checked before the box is interpreted, so a zero size cannot make
				// the loop re-read the same header.
				if (currentAtomSize <= 0) {
					throw new Exception("QTUtils.parseAtomsinf: bad atom size: "+currentAtomSize);
				}

				if (currentAtom.isType("frma")) {
					// Only a payload of at most 4 bytes is taken as the format string; longer frma
					// payloads are ignored.
					if (currentAtom.getDataSize() <= 4) {
						rf.read(tmpBytes, 0, (int)currentAtom.getDataSize());
						String dataType = null;
						try {
							dataType = new String(tmpBytes, 0, (int)currentAtom.getDataSize());
						}
						catch (Exception e){}
						if (dataType != null) {
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (currentAtom.isType("schm")) {

				}
				else if (currentAtom.isType("schi")) {
					// Only the first child of schi is examined.
					currentAtom = readAtomHeader(rf);
					if (currentAtom == null)
						break;
					
					if (currentAtom.isType("uuid")) {
						byte []uuid = new byte[16];
				    	rf.read(uuid, 0, 16);

				    	// Version and flags of the uuid box, read past before the track fields.
				    	rf.read(tmpBytes, 0, 4);

				    	if (Arrays.equals(UUID_TRACKBOX, uuid)) {
					    	rf.read(tmpBytes, 0, 3);
					    	int algorithmId = BufferUtils.byteArrayToInt(tmpBytes, 0, 3);
					    	rf.read(tmpBytes, 0, 1);
					    	int ivSize = BufferUtils.byteArrayToInt(tmpBytes, 0, 1);
					    	byte []keyid = new byte[PLAYREADY_KEYIDSIZE];
					    	rf.read(keyid, 0, keyid.length);

					    	if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();

					    	playReadyTrackInfo.setAlgorithmID(algorithmId); 
					    	playReadyTrackInfo.setIvSize(ivSize);
					    	playReadyTrackInfo.setKeyID(keyid);
				    	}
				    	
					}
				}

				counted += currentAtomSize;
				// The next child's position is the header start plus the box size; for example, a
				// 40-byte frma at 500 leads to 540.
				rf.seek(pos);
				skipBytesLong(rf, currentAtomSize);
			}
			
			if (playReadyTrackInfo != null)
				atom.setPlayReadyTrackInfo(playReadyTrackInfo);
		} catch (Exception e) {
			throw e;
		}
		return atom;		
	}

}
