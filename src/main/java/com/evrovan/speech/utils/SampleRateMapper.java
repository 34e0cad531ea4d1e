package com.evrovan.speech.utils;

public class SampleRateMapper {

	//此处硬编码定义出错时的返回码(无法获取网络类型/网络类型未在本类中进行映射)为0?
	public static final int getSampleRate(int networkType) {
		final int smprate;
		// Keys are the values of NetworkHelper.getNetworkGeneration; any unmapped type returns 0.
		switch (networkType) {
			case -1:
				smprate = 0;
				break;

			case 0:
			case 3:
				smprate = 16000;
				break;

			case 2:
				smprate = 8000;
				break;

			default:
				smprate = 0;
		}
		return smprate;
	}
}
