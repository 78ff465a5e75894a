/*
 * Mutable event describing one step of an update: a function code (start, end or progress), a
 * progress value, the device involved and a file Uri. Each field is set on its own and starts at 0
 * or null, so a receiver sees these defaults for anything the sender left unset.
 */
package com.raltanor.control.bean.eventbus;

import android.net.Uri;

import com.raltanor.control.model.LedDevice;

public class OtaUpdateEvent
{
	/**
	 * FUNC_UNKNOWN is private, so outside code can only compare against the three public codes; an
	 * event whose function was never set reports 0.
	 */
	private final static int FUNC_UNKNOWN = 0;
	public final static int FUNC_UPDATE_START = 1;
	public final static int FUNC_UPDATE_END = 2;
	public final static int FUNC_UPDATE_PROGRESS = 3;
	/** 定义功能. */
	private int mFunction = FUNC_UNKNOWN;
	public int getFunction()
	{
		return mFunction;
	}
	public void setFunction(int function)
	{
		mFunction = function;
	}
	
	/**升级进度. */
	private int mProgress = 0;
	public int getProgress()
	{
		return mProgress;
	}
	public void setProgress(int progress)
	{
		mProgress = progress;
	}
	
	private LedDevice mCurLedDevice = null;
	public LedDevice getCurLedDevice()
	{
		return mCurLedDevice;
	}
	public void setCurLedDevice(LedDevice curLedDevice)
	{
		mCurLedDevice = curLedDevice;
	}
	
	/** 文件URI. */
	private Uri mUri = null;
	public Uri getUri()
	{
		return mUri;
	}
	public void setUri(Uri uri)
	{
		mUri = uri;
	}
}
