package com.pelvaro.media.server;

import android.app.Activity;
import android.content.Context;

/**
 * Process-wide holder of the app callbacks; getInstance starts the local server on first use.
 */
public class WorxView {

	private WorxViewCallback mCallback;
	private static WorxView instance;
	private AttachmentOptionsCallback mAttachmentOptionsCallback = null;

	/**
	 * Callbacks the host app must supply before URIs are rewritten or files shared.
	 */
	public interface WorxViewCallback {

		/**
		 * Returns cryptographically random bytes. For now, these bytes are used
		 * only for deriving HTTP ticket Valid implementations:
		 * {@link java.security.SecureRandom}
		 * 
		 * @return Array of random bytes
		 */
		public byte[] getRandomBytes();
		
		/**
		 * Returns FileProvider authority so that FileProvider can pass Uri to
		 * native application without granting the permissions Uri.To be unique,
		 * its recommended that package name is used as prefix. Implementation
		 * can also choose to append some random string so that authority is
		 * globally unique. Implementation should return the same string when
		 * called multiple times i.e.on each invocation, the unique value needs
		 * to be saved and the same value should be used when it is requested
		 * again
		 * 
		 * @return global unique name for the implementing app
		 */
		public String getFileProviderAuthority();
		
	}

	/**
	 * Options to be used when viewing file.
	 *
	 */
	public interface AttachmentOptionsCallback{

		public boolean isFileViewSupported(Context context, String hash, String type, String path);

		public void openFile(Context context, final String hash, final String type, final String path);

		public void openFileElseWhere(Activity context, final long downloadId, final String hash, final String type, final String path);
	}
	
	public static WorxView getInstance(Context context){
	
		// Not synchronized. Only the first context starts the server, and a failed start is only
		// logged, so later calls return an instance with no server.
		if(null==instance){
			
			instance = new WorxView();
			try {
				Helper.startServer(context, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
						
		}
		return instance;
		
	}


	public void setWorxViewCallback(WorxViewCallback callback){
		mCallback = callback;
	}

	public void setAttachmentOptionsCallback(AttachmentOptionsCallback callback){
		mAttachmentOptionsCallback = callback;
	}

	public WorxViewCallback getWorxViewCallback(){
		return mCallback;
	}

	public AttachmentOptionsCallback getAttachmentOptionsCallback(){
		return mAttachmentOptionsCallback;
	}

	/**
	 * Requires setWorxViewCallback first; otherwise mCallback is null and this throws.
	 */
	public byte[] getRandomBytes() {
		return mCallback.getRandomBytes();
	}

	/**
	 * Same precondition as getRandomBytes: a callback must be set.
	 */
	public String getFileProviderAuthority() {
		return mCallback.getFileProviderAuthority();
	}

}
