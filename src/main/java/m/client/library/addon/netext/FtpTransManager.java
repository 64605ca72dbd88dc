/*
 * Runs one FTP job on a background thread that the constructor starts. The job is one of three:
 * upload a list of local files, download a list of server files into external storage, or read one
 * server directory listing as JSON. Connection and job details arrive as JSON strings, and the
 * outcome goes to an FtpTransCallBack. In waiting mode a cancelable progress dialog is shown
 * through the handler and the worker calls the callback itself; otherwise toasts report start and
 * end. The worker and the dialog's cancel listener share the FtpClient field and the
 * bResultReported flag, so whichever finishes first reports and the other stays silent.
 */
package m.client.library.addon.netext;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.networks.commonnet.FtpClient;
import m.client.android.library.core.networks.commonnet.FtpSetupOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class FtpTransManager {
	/**
	 * Result sink for one transfer. onProgress has an empty default, so a subclass needs to
	 * implement only onSuccess and onFail.
	 */
	public abstract static class FtpTransCallBack {
		public abstract void onSuccess(String resultData);

		public abstract void onFail(String errorType);
		public void onProgress(int uploadSize, int totalSize, int contentLengthDiff, int percent){
		}
	}

	
	/**
	 * Kind codes compared against the constructor's kind argument. Any other value shows the
	 * incorrect-type toast and is reported as a failure.
	 */
	private final int TRANSKIND_UPLOAD = 0;
	private final int TRANSKIND_DOWNLOAD = 1;
	private final int TRANSKIND_DIRINFO = 2;

	private static final int BUFFER_SIZE = 8192;
	
	// Convert Error key
	private final String RETURN_FTP_FILE_UPLOAD_ERR = "FTP_FILE_UPLOAD_ERROR";
	private final String RETURN_FTP_FILE_DOWNLOAD_ERR = "FTP_FILE_DOWNLOAD_ERROR";
	private final String RETURN_FTP_FILE_DIRINFO_ERR = "FTP_FILE_DIRINFO_ERROR";

	private FtpTransCallBack ftpTransCallBack = null;

	private String stJsonConnectionInfo;
	private String stJsonFilesInfo;
	private int TransKind;
	
	/**
	 * Created on the constructing thread, so it posts to that thread's Looper. The dialog, the
	 * toasts and the non-waiting results all run there, which means the constructor must be called
	 * on a thread that has a Looper.
	 */
	Handler mHandler = new Handler();

	final Activity callerActivity;

	private final boolean bWillWaitResult;

	ProgressDialog progressDialog = null;

	/**
	 * Shared between the worker and cancelTrans; either one may disconnect it and set it to null.
	 */
	FtpClient ftpClient = null;
	
	final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

	private BroadcastReceiver receiver;
	/**
	 * Filled by ftpPrintFilesList and returned as a JSON string when a directory listing succeeds.
	 */
	private JSONArray dirInfoArray = new JSONArray();
	// set once by whichever reports first, the cancelled dialog or the worker
	private final AtomicBoolean bResultReported = new AtomicBoolean(false);

	/**
	 * Shows a cancelable, indeterminate dialog. Cancelling it tries to claim the single report: if
	 * the worker already reported, nothing happens. Otherwise the client is disconnected, onFail
	 * gets the key for the current kind, and the worker's own result is then dropped.
	 */
	private void showProgress() {
		progressDialog = ProgressDialog.show(callerActivity, null, CommonLibUtil.getResourceString(callerActivity, "mp_file_sending"), true, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (bResultReported.getAndSet(true)) {
					return;
				}
				cancelTrans();
				if(TransKind == TRANSKIND_UPLOAD){
					ftpTransCallBack.onFail(RETURN_FTP_FILE_UPLOAD_ERR);
				}else if(TransKind == TRANSKIND_DOWNLOAD){
					ftpTransCallBack.onFail(RETURN_FTP_FILE_DOWNLOAD_ERR);
				}else if(TransKind == TRANSKIND_DIRINFO){
					ftpTransCallBack.onFail(RETURN_FTP_FILE_DIRINFO_ERR);
				}
			}
		});
	}
	
	/**
	 * Starts the worker at once. Connection info must be a JSON object with host, username,
	 * password and port. Files info depends on kind: a files array for upload, localpath plus
	 * serverfiles for download, or serverpath for a listing.
	 */
	public FtpTransManager(String jsonConnectionInfo, String jsonFilesInfo,
			boolean bWillWaitRes, FtpTransCallBack ftpUpdateCallBack,Activity callerAct, int kind){

		stJsonConnectionInfo = jsonConnectionInfo;
		stJsonFilesInfo = jsonFilesInfo;
		ftpTransCallBack = ftpUpdateCallBack;
		bWillWaitResult = bWillWaitRes;
		callerActivity = callerAct;	
		TransKind = kind;
			
		new Thread() {
			public void run() {
				boolean isSuccess=false;
				// Stays the upload key unless a connection succeeds and the kind matches. So in
				// waiting mode, bad connection JSON or a failed connect is reported with this key
				// for any kind.
				String errType = RETURN_FTP_FILE_UPLOAD_ERR;
				
				try {
					
					JSONObject jsonConInfo = new JSONObject(stJsonConnectionInfo);
					String host = jsonConInfo.getString("host");
					String username = jsonConInfo.getString("username");
					String password = jsonConInfo.getString("password");
					// The port is read as a string and trimmed, so " 21 " gives 21. A non-numeric
					// value throws and ends in failure through the catch below.
					int port = Integer.parseInt(jsonConInfo.getString("port").trim());
					
					// Posted only after the connection JSON has parsed, so malformed connection
					// info skips both the dialog and the start toast.
					mHandler.post(new Runnable() {
						public void run() {
							if(bWillWaitResult){
								showProgress();
							}else{
								if(TransKind == TRANSKIND_DIRINFO){
									Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(),  CommonLibUtil.getResourceString(callerActivity, "mp_addon_net_ext_ftp_read_list"),
											Toast.LENGTH_LONG).show();	
								}else if(TransKind == TRANSKIND_DOWNLOAD){
									Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(),  CommonLibUtil.getResourceString(callerActivity, "mp_addon_net_ext_start_file_download"),
											Toast.LENGTH_LONG).show();	
								}else{
									Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(),  CommonLibUtil.getResourceString(callerActivity, "mp_addon_net_ext_start_file_upload"),
											Toast.LENGTH_LONG).show();	
								}
							}
							
						}
					});
			
					ftpClient = new FtpClient();
										
					FtpSetupOptions ftpOpts = new FtpSetupOptions();
					ftpOpts.isUseTransInfo = true;
					if(ftpClient.ftpConnect(host, username, password, port, ftpOpts)){
						
						if(TransKind == TRANSKIND_UPLOAD){
							errType = RETURN_FTP_FILE_UPLOAD_ERR;

							JSONObject json = new JSONObject(stJsonFilesInfo);
							JSONArray jsonArr = json.getJSONArray("files");
							// Files are sent one by one, and the first failed upload stops the
							// rest: with three entries, a failure on the second leaves the third
							// unsent. An empty array leaves isSuccess false. An entry reached
							// while the client is unavailable is skipped, and the previous result
							// is kept.
							for(int i = 0; i < jsonArr.length(); i++){
								JSONObject jobj = jsonArr.getJSONObject(i);
								String localpath = jobj.getString("localpath");
								String targetdir = jobj.getString("targetdir");
								String targetname = jobj.getString("targetname");
								
								// Null here means cancelTrans has already disconnected the client.
								if(ftpClient == null){
									break;
								}else{
									if(ftpClient.ftpIsAvailable()){										
										isSuccess = ftpClient.ftpUpload(localpath, targetname, targetdir);										
										if(!isSuccess){
											break;
										}
									}
								}
							}
						}else if(TransKind == TRANSKIND_DOWNLOAD){
							errType = RETURN_FTP_FILE_DOWNLOAD_ERR;
							
							JSONObject json = new JSONObject(stJsonFilesInfo);
							String localpath = json.getString("localpath");
														
							// Each segment of Android/data/test/<localpath> is created one level
							// at a time under external storage. For example, localpath "in/2"
							// yields <storage>/Android/data/test/in/2/ as the save folder.
							String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
							String root_path = "Android/data/test/"+ localpath;
							String[] pathArray = root_path.split("/");
							for(int i = 0; i<pathArray.length; i++){
								sdCardPath += File.separator + pathArray[i];
								File root = new File(sdCardPath);
								if (!root.exists()) {
									root.mkdir();
								}	
							}
							String savepath = sdCardPath + File.separator;
							
							JSONArray jsonArr = json.getJSONArray("serverfiles");
							for(int i = 0; i < jsonArr.length(); i++){								
								String path = jsonArr.getString(i);
								// The file is saved under the last path segment of the server
								// file, so /pub/a.txt becomes a.txt.
								String fileName = path.substring(path.lastIndexOf("/")+1);
								
								if(ftpClient == null){
									break;
								}else{
									if(ftpClient.ftpIsAvailable()){										
										isSuccess = ftpClient.ftpDownload(path, savepath + fileName);										
																				
										// A failed download is retried once after
										// toggleControlEncodingType. The toggle is not undone, so
										// later files use the toggled setting.
										if(!isSuccess){
											ftpClient.toggleControlEncodingType();
											isSuccess = ftpClient.ftpDownload(path, savepath + fileName);
											if(!isSuccess){
												break;
											}
										}
									}
								}
							}
						}else if(TransKind == TRANSKIND_DIRINFO){
							errType = RETURN_FTP_FILE_DIRINFO_ERR;
							
							JSONObject json = new JSONObject(stJsonFilesInfo);
							String serverpath = json.getString("serverpath");
														
							if(ftpClient.ftpIsAvailable()){										
								isSuccess = ftpClient.ftpPrintFilesList(serverpath, dirInfoArray);										
								
								// An empty listing triggers one retry after toggling the encoding,
								// and the results are appended to the same array. The second
								// call's result decides success.
								if(dirInfoArray.length() == 0){
									ftpClient.toggleControlEncodingType();
									isSuccess = ftpClient.ftpPrintFilesList(serverpath, dirInfoArray);
								}
							}
						}else{							
							// a toast needs a Looper: show it on the caller's thread, not this worker
							mHandler.post(new Runnable() {
								public void run() {
									Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(),  CommonLibUtil.getResourceString(callerActivity, "mp_addon_net_ext_transfer_type_incorrect"),
											Toast.LENGTH_LONG).show();
								}
							});
						}							
						
					}else{
						isSuccess = false;
					}									

				} catch (Exception e) {
					PLog.printTrace(e);
					isSuccess = false;
				} finally {
					// Read into a local because cancelTrans may set the field to null from the UI
					// thread between the check and the call.
					FtpClient client = ftpClient;
					if(client != null){
						client.ftpDisconnect();
						ftpClient = null;
					}			
				}

				// The dialog is dismissed before reporting, even when the cancel path has already
				// reported.
				if(bWillWaitResult){
					progressClear();
				}
				// getAndSet lets only the first of this worker and the dialog's cancel listener
				// report; the other one stays silent.
				if (ftpTransCallBack != null && !bResultReported.getAndSet(true)) {
					final boolean isSucc = isSuccess;
					final String fErrType = errType;
					// In waiting mode the callback runs directly on this worker thread.
					if(bWillWaitResult){
						if (isSucc) {
							if(TransKind == TRANSKIND_DIRINFO){
								ftpTransCallBack.onSuccess(dirInfoArray.toString());
							}else{
								ftpTransCallBack.onSuccess("SUCCESS");
							}							
						} else {
							ftpTransCallBack.onFail(fErrType);
						}
					}else{
						// Without waiting, results go to the handler's thread, and only a
						// successful directory listing reaches the callback. Every other outcome,
						// including every failure, is shown only as a toast.
						mHandler.post(new Runnable() {
							public void run() {
								if (isSucc) {
									if(TransKind == TRANSKIND_DIRINFO){
										ftpTransCallBack.onSuccess(dirInfoArray.toString());
									}else{
										if(TransKind == TRANSKIND_DOWNLOAD){
											Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(),  CommonLibUtil.getResourceString(callerActivity, "mp_addon_net_ext_success_file_download"),
													Toast.LENGTH_LONG).show();	
										}else{
											Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(),  CommonLibUtil.getResourceString(callerActivity, "mp_addon_net_ext_success_file_upload"),
													Toast.LENGTH_LONG).show();	
										}
									}
									
								} else {
									if(TransKind == TRANSKIND_DIRINFO){
										Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(),  CommonLibUtil.getResourceString(callerActivity, "mp_fail_ftp_read_list"),
												Toast.LENGTH_LONG).show();	
									}else{
										if(TransKind == TRANSKIND_DOWNLOAD){
											Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(),  CommonLibUtil.getResourceString(callerActivity, "mp_addon_net_ext_fail_file_download"),
													Toast.LENGTH_LONG).show();	
										}else{
											Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(),  CommonLibUtil.getResourceString(callerActivity, "mp_addon_net_ext_fail_file_upload"),
													Toast.LENGTH_LONG).show();	
										}
									}									
								}								
							}
						});
					}
				}							
			}
		}.start();		
	}

		
	/**
	 * Called from the cancel listener. Setting the shared field to null makes the upload and
	 * download loops break at their next null check.
	 */
	private void cancelTrans() {
		if (ftpClient != null) {
			ftpClient.ftpDisconnect();
			ftpClient = null;			
		}
		if (bWillWaitResult) {
			progressClear();
		}
	}

	/**
	 * Clears the dialog reference after dismissing, so a second call does nothing. An exception
	 * from dismiss is logged and leaves the reference set.
	 */
	public void progressClear() {
		if (progressDialog != null) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
	}
}
