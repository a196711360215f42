/*
 * Collects one track's sample tables and what its sample entries describe: video frame and display
 * size, frame rate, audio channels and rate, codec configuration records, AC-3 and E-AC-3 bytes,
 * timed text data and the sinf. A parser fills it through the setters and add methods. For
 * fragmented files, QTFragmentTrakData.flush sets the six tables and the sample count instead.
 * Readers such as MediaInfo then take everything back through the getters, which hand out the
 * stored objects and lists themselves, not copies.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

// A track's sample tables and sample descriptions
public class QTAtomstbl extends QTAtom {
	/**
	 * Pairs of sample count and duration; the fragment flush stores them as 8-byte entries of two
	 * 4-byte values.
	 */
	private IFastIntBuffer timeToSample = null;
	/**
	 * The fragment flush stores 1-based sample numbers here at 4 bytes each, though the buffer
	 * type is long.
	 */
	private IFastLongBuffer syncSamples = null;
	/**
	 * Triples of first chunk, samples per chunk and sample description index, in 12-byte entries.
	 */
	private IFastIntBuffer sampleToChunk = null;
	/**
	 * A single size for every sample; MediaInfo reports it only when above 0, apart from the
	 * sampleSizes table.
	 */
	private int sampleSize = 0;
	private IFastIntBuffer sampleSizes = null;
	/**
	 * For fragmented tracks, the number of values in sampleSizes at flush time.
	 */
	private int sampleCount = 0;
	/**
	 * File offsets of chunks; the fragment flush writes them as 8-byte values.
	 */
	private IFastLongBuffer chunkOffsets = null;
	/**
	 * Pairs of sample count and composition offset, in the same layout as timeToSample.
	 */
	private IFastIntBuffer cttsValues = null;
	private QTTX3GData tx3gData = null;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int horizontalResolution = 0;
	private int verticalResolution = 0;
	private int framesPerSample = 0;
	/**
	 * Kept as a double, so a rate that is not a whole number keeps its fraction.
	 */
	private double frameRate = 0;
	private int audioChannels = 0;
	private int sampleRate = 0;
	private byte[] dac3Data = null;
	private byte[] dec3Data = null;
	/**
	 * Kept only to answer getPlayReadyTrackInfo; no getter returns the atom itself.
	 */
	private QTAtomsinf sinfAtom = null;
	/**
	 * Sample entry type codes in the order added; MediaInfo prints the whole list.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	private List<AVCCData> avccData = new ArrayList<AVCCData>();
	private List<HVCCData> hvccData = new ArrayList<HVCCData>();
	private List<ESDSData> esdsData = new ArrayList<ESDSData>();
	private List<DOPSData> dopsData = new ArrayList<DOPSData>();

	public QTAtomstbl(QTAtom header) {
		super(header);
	}

	public IFastIntBuffer getTimeToSample() {
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample) {
		this.timeToSample = timeToSample;
	}

	public IFastLongBuffer getSyncSamples() {
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer syncSamples) {
		this.syncSamples = syncSamples;
	}

	public IFastIntBuffer getSampleToChunk() {
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk) {
		this.sampleToChunk = sampleToChunk;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public void setSampleSize(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes() {
		return sampleSizes;
	}

	public void setSampleSizes(IFastIntBuffer sampleSizes) {
		this.sampleSizes = sampleSizes;
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public void setSampleCount(int sampleCount) {
		this.sampleCount = sampleCount;
	}

	public IFastLongBuffer getChunkOffsets() {
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer chunkOffsets) {
		this.chunkOffsets = chunkOffsets;
	}

	public IFastIntBuffer getCttsValues() {
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues) {
		this.cttsValues = cttsValues;
	}

	public QTTX3GData getTX3GData() {
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData) {
		this.tx3gData = tx3gData;
	}

	public int getFrameWidth() {
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth) {
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight() {
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight) {
		this.frameHeight = frameHeight;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public void setHorizontalResolution(int horizontalResolution) {
		this.horizontalResolution = horizontalResolution;
	}

	public void setVerticalResolution(int verticalResolution) {
		this.verticalResolution = verticalResolution;
	}

	public void setFramesPerSample(int framesPerSample) {
		this.framesPerSample = framesPerSample;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}

	public int getAudioChannels() {
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public byte[] getDAC3Data() {
		return dac3Data;
	}

	public void setDAC3Data(byte[] dac3Data) {
		this.dac3Data = dac3Data;
	}

	public byte[] getDEC3Data() {
		return dec3Data;
	}

	public void setDEC3Data(byte[] dec3Data) {
		this.dec3Data = dec3Data;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom) {
		this.sinfAtom = sinfAtom;
	}

	public List<String> getDataTypes() {
		return dataTypes;
	}

	public void addDataType(String dataType) {
		dataTypes.add(dataType);
	}

	public List<AVCCData> getAVCCData() {
		return avccData;
	}

	public void addAVCCData(AVCCData data) {
		avccData.add(data);
	}

	public List<HVCCData> getHVCCData() {
		return hvccData;
	}

	public void addHVCCData(HVCCData data) {
		hvccData.add(data);
	}

	public List<ESDSData> getESDSData() {
		return esdsData;
	}

	public void addESDSData(ESDSData data) {
		esdsData.add(data);
	}

	public List<DOPSData> getDOPSData() {
		return dopsData;
	}

	public void addDOPSData(DOPSData data) {
		dopsData.add(data);
	}

	// the protection of an encrypted sample entry (sinf), or null
	public PlayReadyTrackInfo getPlayReadyTrackInfo() {
		// With no sinf set the result is null, so callers test it before use, as MediaInfo does.
		return sinfAtom != null ? sinfAtom.getPlayReadyTrackInfo() : null;
	}
}
