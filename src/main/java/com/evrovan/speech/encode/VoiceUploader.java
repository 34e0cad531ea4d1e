/*
 * Sends one chunk of encoded voice to the speech server as an HTTP POST and turns the reply into
 * recognition messages on the session's Handler. Session metadata goes into the query string, and
 * the audio goes into the body after "voice_content=". A negative sequenceNo marks the final
 * chunk, and its absolute value becomes the session's last sequence number. Each reply is parsed
 * by that chunk's ResultParser. A class-wide lock then releases parsed chunks strictly in sequence
 * order: partial results go out as message 9 and the final chunk's result as message 6. Network
 * failures are retried a few times before an error is posted as message 7.
 */
package com.evrovan.speech.encode;

import android.os.Handler;
import android.os.Message;

import com.evrovan.speech.framework.CoreControl;
import com.evrovan.speech.framework.SpeechSession;
import com.evrovan.speech.utils.CommonUtils;
import com.evrovan.speech.utils.ErrorLogUploader;
import com.evrovan.speech.utils.ResultParser;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;

public class VoiceUploader implements Runnable {
	private String imei;
	private String typeNo;
	private String area;
	private int timeoutMs;
	private String baseNo;
	private String startTime;
	private int sequenceNo;
	private int voiceLength;
	private String resultAmount;
	private String cancelFlag;
	private byte[] voiceContent;
	private Handler handler;
	private SpeechSession session;
	private int sendMode;
	private boolean finished;

	/**
	 * Reads the whole stream in 2600-character blocks using the given charset; closing the reader
	 * also closes the stream.
	 */
	private String readStream(InputStream is, String encoding)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		InputStreamReader in = new InputStreamReader(is, encoding);
		char[] buf = new char[2 * 1300];

		int r = 0;
		while ((r = in.read(buf)) != -1) {
			sb.append(buf, 0, r);
		}

		in.close();

		return sb.toString();
	}

	/**
	 * Final chunks (negative seqNo) always get a 20-second read timeout, while other chunks use
	 * the session timeout. Redirects are not followed, and the session cookie is refreshed and
	 * sent as S-COOKIE before connecting.
	 */
	private HttpURLConnection openConnection(URL url, int seqNo)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(20000);
		if (seqNo < 0) {
			connection.setReadTimeout(20000);
		} else {
			connection.setReadTimeout(timeoutMs);
		}

		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.addRequestProperty("Accept-Charset", "GBK");
		connection.addRequestProperty("Accept-Encoding", "identity");
		session.refreshCookie();
		connection.addRequestProperty("S-COOKIE", session.getCookie());
		connection.connect();

		return connection;
	}
	
	/**
	 * Starts a background upload of the error log only on wifi, and only once the file has reached
	 * 10240 bytes.
	 */
	private void uploadErrorLogs() {
        String netType = session.getNetworkName();
        long fileSize = CommonUtils.getFileSize(CommonUtils.sNetworkAudioErrFilePath);

        if (netType.equals("wifi") && fileSize >= 10 * 1024) {
            Thread upLoadThead = new Thread(new ErrorLogUploader(CommonUtils.sNetworkAudioErrFilePath, session));
            upLoadThead.start();
        }
	}

	/**
	 * Posts message 7 with the given code in arg1, only while the session is running.
	 */
	private void sendError(int what) {
		if (handler != null && session != null && session.isRunning()) {
			Message message = handler.obtainMessage(7);
			message.arg1 = what;
			message.sendToTarget();
		}
	}
	
	/**
	 * Posts the result lists under the given message code, only while the session is running.
	 */
	private void sendResults(List<List<String>> results, int what) {
		if (handler != null && session != null && session.isRunning()) {
			Message message = handler.obtainMessage(what);
			message.obj = results;
			message.sendToTarget();
		}
	}
	
	/**
	 * Posts message 10 with the given code in arg1; it is used to report a no-match after partial
	 * results have already been shown.
	 */
	private void sendStatus(int what) {
		if (handler != null && session != null && session.isRunning()) {
			Message message = handler.obtainMessage(10);
			message.arg1 = what;
			message.sendToTarget();
		}
	}

	public VoiceUploader(String imei, String typeNo, String area, String baseNo,
			String startTime, int sequenceNo, int voiceLength,
			String resultAmount, String cancelFlag, byte[] voiceContent,
			boolean finished, SpeechSession session, int sendMode) {
		this.session = session;
		this.handler = session.getHandler();
		this.timeoutMs = session.getTimeout();
		this.imei = imei;
		this.typeNo = typeNo;
		this.area = area;
		this.baseNo = baseNo;
		this.startTime = startTime;
		this.sequenceNo = sequenceNo;
		this.voiceLength = voiceLength;
		this.resultAmount = resultAmount;
		this.cancelFlag = cancelFlag;
		this.voiceContent = voiceContent;
		this.sendMode = sendMode;

		this.finished = finished;
	}

	public VoiceUploader() {
		
	}
	
	@Override
	public void run() {
		DataOutputStream out;
		String paramStr;
		String url = null;
		HttpURLConnection connection;

		// Only the first final chunk to arrive records the last sequence number. The current
		// sequence number is set even when voiceLength is negative and nothing is sent.
		if (sequenceNo < 0 && session.getLastSequenceNo() == 0) {
			session.setLastSequenceNo(Math.abs(sequenceNo));
		}

		session.setCurrentSequenceNo(sequenceNo);
		
		if (voiceLength < 0) {
			return;
		}

		// In sendMode 1 the upload waits one session timeout and is skipped if a response state
		// other than 0 has been recorded in the meantime.
		if (sendMode == 1) {
			try {
				Thread.sleep(timeoutMs);
				if (session.getResponseState() != 0) {
					return;
				}
			} catch (InterruptedException e1) {
			    e1.printStackTrace();
				return;
			}
		}

		// retryCount is shared by bad statuses and read timeouts, which get three retries between
		// them. tcpErrorCount gives other IOExceptions two retries, each after a 500 ms pause.
		int retryCount = 0;
		int tcpErrorCount = 0;

		while (true) {
			try {

				// The query is rebuilt on every attempt, so it picks up the session's current
				// network name and stop flag.
				paramStr = "imei_no=" + imei;
				paramStr += "&type_no=" + typeNo;
				paramStr += "&area=" + area;
				paramStr += "&base_no=" + baseNo;
				paramStr += "&start_time=" + startTime;
				paramStr += "&sequence_no=" + sequenceNo;
				paramStr += "&voice_length=" + voiceLength;
				paramStr += "&result_amount=" + resultAmount;
				paramStr += "&cancel=" + cancelFlag;
				paramStr += "&v=" + session.getVersion();
				paramStr += "&net_type=" + session.getNetworkName();
				paramStr += "&f=" + session.getFormat();
				paramStr += "&package_name=" + session.getPackageName();
				paramStr += "&input_type=0";
				paramStr += "&action_type=0";
				if (sequenceNo < 0) {
					paramStr += "&stop_flag=" + session.getStopFlag();
				}

				url = "http://speech.evrovan.com/index.cgi?" + paramStr;
				connection = this.openConnection(new URL(url), sequenceNo);
				out = new DataOutputStream(connection.getOutputStream());

				// A null voiceContent still sends the prefix with an empty value.
				out.writeBytes("voice_content=");
				if (voiceContent != null) {
					out.write(voiceContent);
				}
				out.flush();
				out.close();

				int status = connection.getResponseCode();
				
				// Only the final chunk's HTTP status is stored on the session.
				if (sequenceNo < 0) {
					session.setResponseCode(status);
				}
				
				if (status == 200) {
					// For a finished upload the reply body is not read. A non-zero sequence number
					// clears the uploading flag and posts ERROR_SPEECH_TIMEOUT.
					if (finished) {
						if (sequenceNo != 0) {
							session.setUploading(false);
							sendError(CoreControl.ERROR_SPEECH_TIMEOUT);
						}
						connection.disconnect();
						return;
					}

					InputStream in = connection.getInputStream();
					String result = readStream(in, "GBK");

					in.close();
					connection.disconnect();

					ResultParser[] parsers = session.getResultParsers();

					// Parser slots are indexed from zero by the absolute sequence number, so
					// sequence 3 or -3 uses parsers[2]. Only a slot with status -65 is parsed, and
					// the release loop below stops at such a slot, so -65 stands for a reply not
					// yet parsed.
					int index = Math.abs(sequenceNo) - 1;
					if (sequenceNo != 0 && parsers[index].getStatus() == -65) {
						parsers[index].parse(result);
						if (parsers[index].getStatus() < 0) {
							sendError(CoreControl.ERROR_SERVER);
							return;
						}
						// Replies can finish out of order on separate threads. Only the thread
						// whose chunk is next in line enters the release loop, and it then also
						// releases every following chunk already parsed, so results go out in
						// sequence.
						synchronized (VoiceUploader.class) {
							if (index + 1 != session.getNextSequenceNo()) {
								return;
							}

							while (true) {
								int remainSequenceNum = session.getLastSequenceNo();
								boolean errorOccureBefore = session.hasPartialResult();
								// remainSequenceNum is the last sequence number minus one, so with
								// lastSequenceNo 4 the chunk at index 3 is final. It sends message
								// 6 with its results, or reports no match: as status 10 if partial
								// results were already sent, or as error 7 otherwise.
								if (remainSequenceNum > 0
										&& index == --remainSequenceNum) {
									if (parsers[index].getStatus() > 1
											&& parsers[index]
													.getAmount() > 0) {
										sendResults(
												parsers[index]
														.getResults(),
												6);
										uploadErrorLogs();
									} else {
										if (errorOccureBefore) {
											sendStatus(CoreControl.ERROR_NO_MATCH);
										} else {
											sendError(CoreControl.ERROR_NO_MATCH);
										}
									}
									return;
								}

								// A non-final chunk with results is sent as a partial result and
								// marks the session as having one.
								if (parsers[index].getStatus() > 1
										&& parsers[index].getAmount() > 0) {

									if (!session.hasPartialResult()) {
										session.setHasPartialResult(true);
									}
									sendResults(
											parsers[index].getResults(),
											9);
								}

								// Advancing nextSequenceNo lets the thread holding the following
								// chunk through later. The loop stops at getSequenceCount or at a
								// chunk whose reply is still unparsed.
								++index;
								session.setNextSequenceNo(index + 1);
								if (index >= session.getSequenceCount()
										|| parsers[index].getStatus() == -65) {
									break;
								}
							}

						}
					}
					return;
				} // end of status == 200

				// Once three retries are used up, a further bad status posts and logs
				// ERROR_NETWORK_STATUS_CODE, unless this is the finished upload.
				if (retryCount >= 3) {
					if (!finished && handler != null && session != null && session.isRunning()) {
						Message message = handler.obtainMessage(7);
						message.arg1 = CoreControl.ERROR_NETWORK_STATUS_CODE;
						CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
								CoreControl.ERROR_NETWORK_STATUS_CODE,
			                    this.imei, this.startTime, this.sequenceNo,
			                    "status code:" + status + " and send again over 3times");
						message.sendToTarget();
					}
					connection.disconnect();
					return;
				}
				connection.disconnect();
				retryCount++;
			} // end of try
			catch (MalformedURLException e) {
				e.printStackTrace();
				sendError(CoreControl.ERROR_SERVER);
				return;
			} catch (SocketTimeoutException e) {
				// Timeouts use the same retryCount as bad statuses; after it reaches 3, the
				// timeout is posted and logged.
				if (retryCount < 3) {
					retryCount++;
					continue;
				} else {
					e.printStackTrace();
					sendError(CoreControl.ERROR_NETWORK_TIMEOUT);
					CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                         CoreControl.ERROR_NETWORK_TIMEOUT,
                         this.imei,
                         this.startTime,
                         this.sequenceNo,
                         e);
					return;
				}
			} catch (ProtocolException e) {
			    e.printStackTrace();
				sendError(CoreControl.ERROR_NETWORK_PROTOCOL);
				CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
						CoreControl.ERROR_NETWORK_PROTOCOL,
						this.imei,
						this.startTime,
						this.sequenceNo,
						e);
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				sendError(CoreControl.ERROR_SERVER);
				return;
			} catch (ConnectException e) {
				e.printStackTrace();
				sendError(CoreControl.ERROR_NETWORK_CONN);
				CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
						CoreControl.ERROR_NETWORK_CONN,
						this.imei,
						this.startTime,
						this.sequenceNo,
						e);
				return;
			} catch (IOException e) {
				// Other I/O errors, including failures while reading the reply, get two retries
				// 500 ms apart before ERROR_NETWORK_IO is posted.
				if (tcpErrorCount < 2) {
					tcpErrorCount++;
					try {
						Thread.sleep(500);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				} else {
					e.printStackTrace();
					sendError(CoreControl.ERROR_NETWORK_IO);
					CommonUtils.writeErrorLog(CommonUtils.sNetworkAudioErrFilePath,
                         CoreControl.ERROR_NETWORK_IO,
                         this.imei,
                         this.startTime,
                         this.sequenceNo,
                         e);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				sendError(CoreControl.ERROR_SERVER);
				return;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				sendError(CoreControl.ERROR_SERVER);
				return;
			}
		} // end of while
	}
}
