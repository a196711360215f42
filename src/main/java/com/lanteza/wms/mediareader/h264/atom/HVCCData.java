package com.lanteza.wms.mediareader.h264.atom;

// An H.265 decoder configuration record (hvcC)
public class HVCCData extends CodecConfigData {
}
