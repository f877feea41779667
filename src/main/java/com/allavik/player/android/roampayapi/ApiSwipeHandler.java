/*
 * Abstract adapter that gives every swiper state callback an empty body, so a subclass overrides
 * only the events it needs.
 */
package com.allavik.player.android.roampayapi;

import com.bbpos.swiper.SwiperController;

public abstract class ApiSwipeHandler implements SwiperController.SwiperStateChangedListener
{

	@Override
	public void onNoDeviceDetected()
	{
	}

	@Override
	public void onWaitingForDevice()
	{
	}

	@Override
	public void onWaitingForCardSwipe()
	{
	}

	@Override
	public void onDecodingStart()
	{
	}

	/**
	 * Receives the decoded card fields, which this default ignores, so a subclass must override it
	 * to act on a swipe.
	 */
	@Override
	public void onDecodeCompleted(String encTrack, String ksn, String formatID, String maskedPAN, String cardHolderName, String expDate, String partialTrack)
	{
	}

	public void onDecodeError(String result)
	{
	}

	@Override
	public void onError(String errorMessage)
	{
	}

	@Override
	public void onInterrupted()
	{
	}

	@Override
	public void onTimeout()
	{
	}

	public void onDeviceReady(String outMsg)
	{
	}

}
