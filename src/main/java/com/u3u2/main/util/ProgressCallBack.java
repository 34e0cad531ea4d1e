/*
 * Receives progress as a percentage, speed in kilobytes, and the result.
 */
package com.u3u2.main.util;

public interface ProgressCallBack  {
	public void updateProgress(float progress);
	public void downFinished(int ret);
	public void updateSpeed(float speed);

}
