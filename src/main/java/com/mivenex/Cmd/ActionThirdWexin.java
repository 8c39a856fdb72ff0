/*
 * Runs the WeChat action named by the config's "method" value. "bind" and "login" run an OAuth
 * sign-in followed by two chained HTTPS calls, one for the access token and one for the user
 * profile. Their replies reach handlers on the main looper, which store the profile in the swap
 * store and report to the caller's slot. The share methods build a mini-program card, web page,
 * image or QR dialog, and "pay" hands off to ActionPayCall. execute records _slot and _cfg, and
 * the listeners, handlers and finish all read them later.
 */
package com.mivenex.Cmd;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.listener.AuthListener;
import com.allure.thirdlogin.listener.ShareListener;
import com.allure.thirdlogin.share_media.ShareImageMedia;
import com.allure.thirdlogin.share_media.ShareMiniProgram;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.jbs.R;
import com.mivenex.map.MapUtils;
import com.mivenex.scancode.QRCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class ActionThirdWexin implements IAction {
	/**
	 * Receives the sign-in outcome for bind and login; reports go to the slot saved by execute.
	 */
	public class MyAuthListener implements AuthListener {

		@Override
		public void onComplete(PlatformType platform_type, Map<String, String> map) {
			// Trades the one-time "code" from the sign-in result for an access token, using the
			// app id and credentials from app config; the token handler gets the reply and starts
			// the profile request.
			String url = api() + "/sns/oauth2/access_token?"
				+"appid="+UtilsApp.gsAppCfg().get("application.third.weixin.appid")
				+"&secret="+UtilsApp.gsAppCfg().get("application.third.weixin.secret")
				+"&code="+map.get("code")
				+"&grant_type=authorization_code";
			new HttpsPostThread(token, url).start();
		}


		@Override
		public void onError(PlatformType platform_type, String err) {
			// Failure and cancel both report status 0 with ret code EC2100, so the caller tells a
			// refused sign-in apart from later EC2101 request failures.
			TreeNode	srv = new TreeNode();
			srv.clear();
			UtilsField.setRetCode(srv, "EC2100");
			CmdHelper.sendMessage(_slot, 0, srv);
		}

		@Override
		public void onCancel(PlatformType platform_type) {
			TreeNode	srv = new TreeNode();
			UtilsField.setRetCode(srv, "EC2100");
			CmdHelper.sendMessage(_slot, 0, srv);
		}
	}
	
	/**
	 * Share outcomes are ignored, so no share method sends anything back to the slot.
	 */
	public static class MyShareListener implements ShareListener {

		@Override
		public void onComplete(PlatformType platform_type) {
		}
		@Override
		public void onError(PlatformType platform_type, String errmsg) {
		}
		@Override
		public void onCancel(PlatformType platform_type) {

		}
	}
	
	/** WeChat's sign-in server: application.third.weixin.api when the config names one. */
	static String api() {
		String api = UtilsApp.gsAppCfg().get("application.third.weixin.api");
		// An empty setting falls back to the public API host.
		return api.isEmpty() ? "https://api.weixin.qq.com" : api;
	}

	/**
	 * Set by each execute call and read afterwards by the listeners, handlers and finish; a later
	 * execute on the same instance replaces them.
	 */
	protected  int	_slot;
	protected  TreeNode	_cfg;
	Handler hCall = new Handler(Looper.getMainLooper())
	{
		// Reports -1 with no data to the saved slot, whatever message arrives.
		public void handleMessage(Message msg)
		{
			CmdHelper.sendMessage(_slot, -1, null);
			return;
		}
	};


	/**
	 * Second step of sign-in: msg.what 0 means success, and msg.obj then holds the token reply as
	 * JSON text.
	 */
	Handler token = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			if(msg.what == 0) { //success
				TreeNode	o = new TreeNode();
				TreeJson.parse(o, (String)msg.obj);
				// Uses access_token and openid from the token reply to ask for the user's profile;
				// the reply goes to the openid handler.
				String url = api() + "/sns/userinfo?"
						+"access_token="+o.get("access_token")
						+"&openid="+o.get("openid");		
				new HttpsPostThread(openid, url).start();
				return;
			}else{
				// EC2101 marks a failed HTTPS step, as opposed to EC2100 for a refused sign-in.
				TreeNode	err = new TreeNode();
				UtilsField.setRetCode(err, "EC2101");
				CmdHelper.sendMessage(_slot, 0, err);
				return ;
			}
		}
	};
	
	/**
	 * Last step of sign-in: it stores the profile fields for later screens, then reports success
	 * with no data.
	 */
	Handler openid = new Handler(Looper.getMainLooper())
	{
		public void handleMessage(Message msg)
		{
			if(msg.what == 0) { //success
				TreeNode	o = new TreeNode();
				TreeJson.parse(o, (String)msg.obj);

				UtilsApp.gsSwap().set("third.wx.avatar", o.get("headimgurl").replace("\\/", "/"));
				UtilsApp.gsSwap().set("third.wx.nickname", o.get("nickname"));
				UtilsApp.gsSwap().set("third.wx.union_id", o.get("unionid"));
				UtilsApp.gsSwap().set("third.wx.open_id", o.get("openid"));
				CmdHelper.sendMessage(_slot, 0, null, false);
			}else{
				TreeNode		srv = new TreeNode();
				UtilsField.setRetCode(srv, "EC2101");
				CmdHelper.sendMessage(_slot, 0, srv);						
			}
		}
	};
	
	/**
	 * Runs one branch by method and always returns 0; results for bind and login arrive later
	 * through the listener and handlers.
	 */
	public int execute(TreeNode old, TreeNode cfg, TreeNode fields, int slot, int fid) 
	{
		TreeNode field = fields;
		String method = cfg.get("method");
		String mode = cfg.get("mode");
		String ms = cfg.get("info");
		
		_slot = slot;
		_cfg = cfg;
		
		if(method.equals("bind")){
			MyApplication.getInstance().getSocialApi().doOauthVerify(ConfigActivity.topActivity(), PlatformType.WEIXIN, new MyAuthListener());
		}else if(method.equals("login")){
			// Login differs from bind only in marking the sign-in channel as "wx" before the same
			// OAuth flow.
			UtilsApp.gsSwap().set("third.chnl", "wx");
			MyApplication.getInstance().getSocialApi().doOauthVerify(ConfigActivity.topActivity(), PlatformType.WEIXIN, new MyAuthListener());
		}else if(method.equals("sharewxapp")){
			String img = cfg.get("logo");
			String orid = cfg.get("orid");
			
			// When session_trans names a transaction node, tid comes from that node instead of the
			// form fields.
			if(!_cfg.get("session_trans").isEmpty()) field = UtilsApp.gsTrans().node(_cfg.get("session_trans"));
			
			String pageurl = cfg.get("url").isEmpty()
					? Server.getWxMinAuth() + "?uid=" + UtilsField.uid()+"&tid=" + field.get("tid")
					: cfg.get("url") + "?uid=" + UtilsField.uid()+"&tid=" + field.get("tid");
			String title = cfg.get("title");	
			
			ShareMiniProgram    mini = new ShareMiniProgram();
			mini.setTitle(title);
			mini.setAppid(orid);
			mini.setParam("/pages/tab/ctrl"+"?o_p="+UtilsField.lphone());
			mini.setDescription("");
			mini.setWebPageUrl(pageurl);

			// The thumbnail is the configured logo if one is set, else the top activity's icon
			// resource decoded by readBitMap.
			if(!img.isEmpty())
				mini.setThumb(ImageLoader.getBitmap(MainActivity.topActivity(), img));
			else
				mini.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()));

			MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, mini, new MyShareListener());
		}else if(method.equals("miniapp") || method.equals("wxapp_auth")){
			String img = UtilsApp.gsAppCfg().get("application.wxapp.logo_auth");
			String appid = cfg.get("appid");
			String code = field.get("code");
			String orid = UtilsApp.gsAppCfg().get("application.wxapp.orid");
			
			TreeNode session = field;
			if(!_cfg.get("session_trans").isEmpty()) session = UtilsApp.gsTrans().node(_cfg.get("session_trans"));
			// Without a terminal in the session, the form fields are used instead
			if(session.get("term_id").isEmpty())	ViewHelper.setField(fid, fields);
			else	field = session;
			
			String pageurl = cfg.get("url").isEmpty()
					? Server.getWxMinAuth() + "?uid=" + UtilsField.uid()+"&tid=" + field.get("tid")
					: cfg.get("url") + "?uid=" + UtilsField.uid()+"&tid=" + field.get("tid");
			
			String title = Lang.get("lang.third.auth.auth_car");
			// A known device adds its display name to the title; otherwise the raw term_id is
			// used.
			TreeNode dev = UtilsField.getDevice(field.get("term_id"));
			if(dev != null)
				title += UtilsField.getTName(dev);
			else
				title += field.get("term_id");
			title +=	Lang.get("lang.third.auth.auth_exp");
			// Title is the auth prefix, the device name or id, the expiry label, then auth_end
			// formatted.
			title +=	DateTime.format(field.get("auth_end"), "Y-m-d h:i:s", 0);
			
			String descr =	Lang.get("lang.third.auth.vecl_exp");
			descr +=DateTime.format(field.get("auth_begin"), "Y-m-d h:i:s", 0)+"-"+DateTime.format(field.get("auth_end"), "Y-m-d h:i:s", 0);
			
			ShareMiniProgram    mini = new ShareMiniProgram();
			mini.setTitle(title);
			mini.setAppid(orid);
			mini.setParam("/pages/tab/auth"+"?a_c="+code);
			mini.setDescription(descr);
			mini.setWebPageUrl(pageurl);

			if(!img.isEmpty())
				mini.setThumb(ImageLoader.getBitmap(MainActivity.topActivity(), img));
			else
				mini.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()));

			MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, mini, new MyShareListener());

		}else if(method.equals("wxapp_scan")){
			// Shows an image sent as base64 in the form fields inside a centred dialog.
			byte[] ba=Base64.decode(fields.get("imgbase64"), Base64.DEFAULT);
			Bitmap img = BitmapFactory.decodeByteArray(ba,0,ba.length);   
			Context context = MainActivity.topActivity();
			
			View contentView = LayoutInflater.from(context).inflate(R.layout.auth_scancode_view, null);
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			
			// The minimum width is the full display width, so the dialog content spans the screen.
			contentView.setMinimumWidth( width);
			ImageView img_scancode = (ImageView)contentView.findViewById(R.id.scan);
			img_scancode.setImageBitmap(img);
			
			Dialog authDialog = new Dialog(context, R.style.ActionSheetDialogStyle);
			authDialog.setContentView(contentView);
			Window dialogWindow = authDialog.getWindow();
			dialogWindow.setGravity(Gravity.CENTER);
			authDialog.show();	
			
		}else if(method.equals("wxh5app")){
			// Builds a 1024×1024 black-on-white QR code of the H5 app URL plus "?code=" and the
			// form's code, passing the app icon as the logo, and shares it as an image.
			Bitmap img = QRCode.createQRCodeBitmap(
				 UtilsApp.gsAppCfg().get("application.h5app.url")
				 +"?code="+fields.get("code")
					,1024, 1024,"UTF-8","H", "", Color.BLACK, Color.WHITE, 
					readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()),	0.2F);

			ShareImageMedia image = new ShareImageMedia();
			image.setImage(img);
			
			MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, image, new MyShareListener());
			
		}else if(method.equals("h5scan")){
			// Same QR code as wxh5app, shown in a dialog on the device instead of shared.
			Bitmap img = QRCode.createQRCodeBitmap(
					 UtilsApp.gsAppCfg().get("application.h5app.url")
					 +"?code="+fields.get("code")
						,1024, 1024,"UTF-8","H", "", Color.BLACK, Color.WHITE, 
						readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()),	0.2F);
			
			Context context = MainActivity.topActivity();
			
			View contentView = LayoutInflater.from(context).inflate(R.layout.auth_scancode_view, null);
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			int width = wm.getDefaultDisplay().getWidth();
			
			contentView.setMinimumWidth( width);
			ImageView img_scancode = (ImageView)contentView.findViewById(R.id.scan);
			img_scancode.setImageBitmap(img);
			
			Dialog authDialog = new Dialog(context, R.style.ActionSheetDialogStyle);
			authDialog.setContentView(contentView);
			Window dialogWindow = authDialog.getWindow();
			dialogWindow.setGravity(Gravity.CENTER);
			authDialog.show();	
			
		}else if(method.equals("share")){		
			// Each blank config value falls back to a localized default; the default url appends
			// the user's uid.
			String title = cfg.get("title");
			String descr = cfg.get("desc");
			String img = cfg.get("img");
			String url = cfg.get("url");
			
			if(url.isEmpty()) 
				url = Lang.get("lang.third.share.normal.url")+UtilsField.uid();

			if(title.isEmpty()) title = Lang.get("lang.third.share.normal.title");
			if(descr.isEmpty()) descr = Lang.get("lang.third.share.normal.desc");
			
			ShareWebMedia web = new ShareWebMedia();
			web.setTitle(title);
			web.setDescription(descr);
			web.setWebPageUrl(url);

			if(img.isEmpty())
				web.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()));
			else
				web.setThumb(ImageLoader.getBitmap(MainActivity.topActivity(), img));

			
			MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, web, new MyShareListener());
			
		}else if(method.equals("shareapp")){		
			String title = cfg.get("title");
			String descr = cfg.get("desc");
			String img = cfg.get("img");
			String url = cfg.get("url");
			
			// The default link is built from the distribution name, and both title and description
			// default to the app name.
			if(url.isEmpty()) url = "http://downloads.example/app/"+ Distribute.distribute()+".html";
			
			if(title.isEmpty()) title = Distribute.getAppName();
			if(descr.isEmpty()) descr = Distribute.getAppName();
			
			ShareWebMedia web = new ShareWebMedia();
			web.setTitle(title);
			web.setDescription(descr);
			web.setWebPageUrl(url);

			if(img.isEmpty())
				web.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()));
			else
				web.setThumb(ImageLoader.getBitmap(MainActivity.topActivity(), img));

			
			MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, web, new MyShareListener());
			
		}else if(method.equals("shareaddr")){	
			// ms, the config "info" value, prefixes the Lang keys, so info "x" reads "x.title",
			// "x.desc" and "x.url".
			TreeNode dev = UtilsField.curdev();
			String title = Lang.get(ms+".title");
			String descr = Lang.get(ms+".desc");
			String img = Lang.get("");
			String url = Lang.get(ms+".url")+UtilsField.uid();

			// Without a current device nothing is shared.
			if(dev == null)
				return 0;
			
			// The device's last location is converted by MapUtils.gdMars before it goes into the
			// navigation link.
			MapUtils.LatLng bat_gps = MapUtils.gdMars(dev.getDouble("lloc.lat"), dev.getDouble("lloc.lng"));
			
			
			if(!dev.get("lloc.addr").isEmpty())
				descr += ":" + dev.get("lloc.addr");
			
			try {
				// Replaces the Lang url with a navigation link; the destination is longitude then
				// latitude, formatted in Locale.US to six decimals, e.g. "116.400000,39.900000",
				// then URL-encoded. If encoding throws, the Lang url is kept.
				url = "https://m.amap.com/navi/?dest="+URLEncoder.encode(String.format(Locale.US, "%.6f,%.6f",bat_gps.longitude,bat_gps.latitude),"UTF-8")+"&destName="+URLEncoder.encode(UtilsField.getTName(dev),"UTF-8")+"&hideRouteIcon=1&key=YOUR_AMAP_KEY";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			
			ShareWebMedia web = new ShareWebMedia();
			web.setTitle(title);
			web.setDescription(descr);
			web.setWebPageUrl(url);

			web.setThumb(readBitMap(MyApplication.getInstance().getApplicationContext(), ConfigActivity.topActivity().getIcon()));
			
			MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, web, new MyShareListener());
			
		}else if(method.equals("pay")) {
			ActionPayCall.pay(fields, slot);
		}
		
		return 0;
	}
    /**
     * Decodes a raw resource to an RGB_565 bitmap, which uses 2 bytes per pixel and drops alpha.
     */
    public static Bitmap readBitMap(Context context, int resId){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resId);
        try {
            return BitmapFactory.decodeStream(is,null,opt);
        } finally {
            try { is.close(); } catch (IOException e) { }
        }
    }
	@Override
	public void finish(TreeNode old, TreeNode data) {
		String method = _cfg.get("method");
		String mode = _cfg.get("mode");

		if(method.equals("bind")){ 
					
		}else if(method.equals("login")){ 
			
		}else if(method.equals("share")){ 
			
		}else if(method.equals("pay")) {

		}
	}

	@Override
	public String type() {
		// The same type tag as ActionTrackSync.
		return "fldcmp";
	}
}
