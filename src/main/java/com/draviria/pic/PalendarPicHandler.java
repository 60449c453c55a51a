/*
 * Uploads image bytes to the server's upload endpoint and fetches images by key, reporting each
 * outcome through a retrieve listener. Bitmaps are compressed to PNG before upload. The upload and
 * load paths each build a UrlRequest, attach a delegate and start it. The delegate turns the
 * response into a success flag with a pic key or Bitmap, or into a failure with null.
 */
package com.draviria.pic;

import android.graphics.Bitmap;

import com.draviria.manager.KiwiManager;
import com.draviria.utils.LangUtils;
import com.draviria.utils.LogUtils;
import com.draviria.utils.ViewUtils;
import com.draviria.utils.WebUtils;
import com.draviria.web.UrlRequest;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import org.json.JSONObject;

public class PalendarPicHandler {
	/**
	 * Path given to WebUtils.createURL; the finished callback also checks that the request URL
	 * contains it before parsing the body.
	 */
	private static final String UPLOAD_PIC_URL = "img/upload";
	/**
	 * The picture key is appended directly to this prefix, so key abc requests img/abc.
	 */
	private static final String GET_PIC_URL = "img/";
	
	public static void uploadPic(Bitmap bitmap, KiwiManager.RetrieveListener listener){
		// PNG is lossless, so the quality value of 80 is ignored by Android's Bitmap compression.
		byte[] data = ViewUtils.compressBitmap(bitmap, Bitmap.CompressFormat.PNG, 80);
		uploadData(data,listener);
		
	}
	
	public static void uploadPic(byte[] data, KiwiManager.RetrieveListener listener){
		// Logs the size in kilobytes, so 2048 bytes logs as 2.0.
		LogUtils.d("upload data size is %s kb", Float.valueOf((float)data.length/1024));
		uploadData(data,listener);
	}
	
	public static void uploadData(byte[] data, final KiwiManager.RetrieveListener listener){
		UrlRequest request = new UrlRequest(WebUtils.createURL(UPLOAD_PIC_URL));
		request.addPostParam("file", data, 2);
		request.setDelegate(new UrlRequest.RequestDelegate() {
			
			@Override
			public void requestFinished(@CheckForNull UrlRequest request) {
				String con = LangUtils.utf8String(request.getData(), "");
				String url = request.getUrl().toString();
				LogUtils.d("upload finished  url = %s con %s",url, con);
				// Only responses whose URL still contains the upload path are parsed; for any
				// other URL the listener is never called.
				if(url.contains(UPLOAD_PIC_URL)){
					JSONObject json = WebUtils.parseJsonObject(con);
					int res = WebUtils.getJsonInt(json, "res", -1);
					// A res of 0 means success; a missing res defaults to -1 and is reported as
					// failure.
					if(res == 0){
						// This key is what loadPic later takes; a missing pic_key gives an empty
						// string while still reporting success.
						String key = WebUtils.getJsonString(json, "pic_key", "");
						KiwiManager.fireRetrieveListener(listener, true, key);
					}else{
						KiwiManager.fireRetrieveListener(listener, false, null);
					}
				}
			}
			
			@Override
			public void requestFailed(@CheckForNull UrlRequest request, int status) {
				LogUtils.w("uploadPic failed %s", status);
				KiwiManager.fireRetrieveListener(listener, false,null);
			}
		});
		
		request.setRequestMethod("POST");
		request.start();
	}
	
	public static void loadPic(final String key, final KiwiManager.RetrieveListener listener){
		UrlRequest request = new UrlRequest(WebUtils.createURL(GET_PIC_URL + key), true);
		request.setDelegate(new UrlRequest.RequestDelegate() {
			
			@Override
			public void requestFinished(@CheckForNull UrlRequest request) {
				Bitmap bitmap = request.getBitmap();
				LogUtils.d("bitmap = %s", bitmap);
				// A finished request whose body could not become a Bitmap is still reported as a
				// failure.
				if(bitmap != null){
					KiwiManager.fireRetrieveListener(listener, true, bitmap);
				}else{
					KiwiManager.fireRetrieveListener(listener, false,null);
				}
			}
			
			@Override
			public void requestFailed(@CheckForNull UrlRequest request, int status) {
				KiwiManager.fireRetrieveListener(listener, false,null);
			}
		});
		request.start();
	}
}
