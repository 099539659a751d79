/*
 * Shows a list of payment channels for one order and sends the buyer to pay through the channel
 * they pick. onCreate reads the order from the launching Intent and builds the list from Payelex's
 * server channels and its sub-SDKs. A tap either hands the order to a sub-SDK, or builds an HTML
 * page whose script auto-posts the order fields to a URL inside a WebView, first asking for any
 * extra select inputs the channel needs. The WebView callbacks, the JavaScript bridges and onStop
 * share the needCheck flag and call Payelex.beginCheck once a payment may have finished.
 */
package com.calrolin.payment.v3.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calrolin.payment.v3.android.sub.AbstractSubSDK;
import com.calrolin.payment.v3.model.Channel;
import com.calrolin.payment.v3.model.ChannelInput;
import com.calrolin.payment.v3.model.InputSelectData;
import com.calrolin.payment.v3.utils.ClassUtil;
import com.calrolin.payment.v3.utils.HtmlMaker;
import com.calrolin.payment.v3.utils.JSmake;
import com.calrolin.payment.v3.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayelexMobileMall extends Activity{
	/**
	 * Created on the activity's thread, so work posted from JavaScript bridge calls, which arrive
	 * on a WebView thread, runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	final Activity context = this;
	private ProgressDialog progress;
    private final String googlecheckstart = "checkout.google.com";
    private final String googlesandstart = "sandbox.google.com";
	private final String googleurl = "https://sandbox.google.com/checkout/confirmation?";
    private final String googleurlonline = "https://checkout.google.com/m/confirmation?";
    private final String successurl = "http://pay.example/mall/api/mobile/status.php?status=success&request_only_locale=en";
    /**
     * True only while the last page to start loading was on a Google checkout host; onStop then
     * asks Payelex to check the payment.
     */
    private boolean needCheck = false;
	
	int vamount = 0;
	String description = null;
	String gross = null;
	String currency = null;
	String productId = null;
	String customData = null;
	String channel = null;
	String method = null;
	
	/**
	 * Extra POST fields typed by the buyer, keyed by input name; cleared on every list tap so
	 * values from an earlier channel never reach a later post.
	 */
	Map<String,String> otherinput = new HashMap<String, String>();
	
	WebView webView = null;
	/**
	 * Form target used for plain channels; both branches above pick PAYURL.
	 */
	String targetUrl = null;
	
	private static final String PAYURL = "https://v3.pay.example/payment/mobiledo";
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        progress = new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setMessage("Loading...");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Defaults to 1 when the extra is absent, so a missing count still passes the check below.
        vamount = getIntent().getIntExtra(AbstractSubSDK.VAMOUNT, 1);
		description = getIntent().getStringExtra(AbstractSubSDK.DESCRIPTION);
		gross = getIntent().getStringExtra(AbstractSubSDK.GROSS);
		currency = getIntent().getStringExtra(AbstractSubSDK.CURRENCY);
		productId = getIntent().getStringExtra(AbstractSubSDK.PRODUCTID);
		customData = getIntent().getStringExtra(AbstractSubSDK.CUSTOM);
		if (Payelex.isTest) {
			targetUrl = PAYURL;
		} else {
			targetUrl = PAYURL;
		}
		// Any missing field stops setup here, leaving the activity open with no content view and
		// no list.
		if (vamount <= 0 || description == null || gross == null
				|| currency == null || productId == null){
			//非法参数
			Log.e("PaymentMobile", "params error: [vamount="+vamount+",description="+description+",gross="+gross+",currency="+currency+",productId="+productId+"]");
			return;
		}
		Payelex.setPhone(this);
		
		// Layouts and views are found by resource name through ClassUtil, so a renamed resource
		// gives an id that findViewById cannot match.
		LinearLayout mainView = (LinearLayout)LayoutInflater.from(this).inflate(ClassUtil.getIDfromR(this, "layout","elex_pay_listview"), null);
		setContentView(mainView);
		TextView des = (TextView)findViewById(ClassUtil.getIDfromR(this, "id", "payelexDes"));
		if(des != null){
		 des.setText(ClassUtil.getResourceString(this, "pay_description") + description + "("+gross+" "+currency+")");}
		ListView lv = (ListView)findViewById(ClassUtil.getIDfromR(this, "id","elex_pay_listview"));
		LinearLayout footView = (LinearLayout)LayoutInflater.from(this).inflate(ClassUtil.getIDfromR(this, "layout", "elex_pay_listview_footer"), null);
		// Not selectable, so taps on the footer never reach the item listener with a non-Channel
		// item.
		lv.addFooterView(footView, null, false);

		List<Channel> data = getData();
		
		lv.setAdapter(new PayAdapter(this, data, lv));
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Channel chan = (Channel)parent.getItemAtPosition(position);
				otherinput.clear();
				channel = chan.getChannel();
				method = chan.getMethod();
				// Sub-SDK channels pay outside the WebView; the map is keyed by the same channel
				// string that getData checks against hiddenChannels.
				if (chan.isSelfPay()){
					needCheck = false;
					Payelex.getSubSDK().get(chan.getChannel()).order(PayelexMobileMall.this);
				} else {
					// A proxy channel posts the order to its own URL instead of targetUrl.
					if (chan.getProxy() != null){ //代理支付
						postHtml(chan.getProxy());
					} else {
						if(chan.getInputs().size() > 0){ //需要输入
							//通过inputs制作输入框，以及收集参数，最后提交
							LinearLayout inputview = (LinearLayout)LayoutInflater.from(PayelexMobileMall.this).inflate(ClassUtil.getIDfromR(PayelexMobileMall.this, "layout","elex_pay_listinput"), null);
							setContentView(inputview);
							for(final ChannelInput in : chan.getInputs()){
								LinearLayout aline = getLinearLayout();
								
								aline.addView(getTextview(in.getCaption()+"："));
								// Only "select" inputs get a control; inputs of other types show
								// their caption alone and add nothing to otherinput.
								if (in.getType().equals("select")){
									// Each option entry becomes a key/label pair; the spinner
									// shows them in the option map's iteration order.
									InputSelectData[] data = new InputSelectData[in.getOptions().size()];
									int index = 0;
									for (String k : in.getOptions().keySet()){
										data[index] = new InputSelectData(k,in.getOptions().get(k));
										index ++;
									}
									final Spinner spinner = getInputSelect(data);
									
									spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

										public void onItemSelected(
												AdapterView<?> parent, View view,
												int position, long id) {
											InputSelectData sel = (InputSelectData)spinner.getAdapter().getItem(position);
											// Stores the option key, not its label. A Spinner
											// reports its first item once laid out, so the first
											// option is sent unless the buyer changes it.
											otherinput.put(in.getName(), sel.getKey());

										}

										public void onNothingSelected(
												AdapterView<?> parent) {
										}});
									aline.addView(spinner);
								}
								inputview.addView(aline);
							}
							
							// Looked up after setContentView(inputview), so it must exist in the
							// input layout or the next line throws.
							Button backbtn = (Button) findViewById(ClassUtil.getIDfromR(PayelexMobileMall.this, "id","elex_pay_listinput_closebtn"));
							backbtn.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									// Restores the original list view with its adapter and
									// listeners, since the same mainView object is reused.
									PayelexMobileMall.this.setContentView(mainView);
									
								}
							});
							
							Button okbtn = new Button(PayelexMobileMall.this);
							okbtn.setText(ClassUtil.getResourceString(PayelexMobileMall.this, "user_ok"));
							okbtn.setBackgroundResource(ClassUtil.getIDfromR(PayelexMobileMall.this, "drawable","elex_pay_listview_backbg"));
							LinearLayout.LayoutParams btnlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							btnlp.gravity = Gravity.CENTER;
							btnlp.topMargin = 20;
							okbtn.setLayoutParams(btnlp);
							okbtn.setPadding(20, 10, 20, 10);
							okbtn.setTextColor(0xffffffff);
							okbtn.setTextSize(14f);
							inputview.addView(okbtn);
							okbtn.setOnClickListener(new View.OnClickListener() {
								
								public void onClick(View v) {
									postHtml(targetUrl);
								}
							});
						} else {
							postHtml(targetUrl);
						}
					}
				}
			}
		});
		
		// Optional in the layout; without it only the system back key leaves the list.
		Button backbtn = (Button) findViewById(ClassUtil.getIDfromR(this, "id","elex_pay_backbtn"));
		if (backbtn != null) {
			backbtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					PayelexMobileMall.this.finish();
				}
			});
		}
    }
    
    private LinearLayout getLinearLayout(){
    	LinearLayout l = new LinearLayout(this);
    	l.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = 20;
		lp.gravity = Gravity.CENTER;
		l.setLayoutParams(lp);
    	return l;
    }
    
    private Spinner getInputSelect(InputSelectData[] data){
       	final Spinner s = new Spinner(this);
       	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(250, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
    	s.setLayoutParams(lp);
    	s.setBackgroundResource(ClassUtil.getIDfromR(this, "drawable", "web337_edit_spinner_bg"));
    	ArrayAdapter<InputSelectData> adapter =
    		new ArrayAdapter<InputSelectData>(this, ClassUtil.getIDfromR(this, "layout", "web337_edit_spinner_text"), data);
    	s.setAdapter(adapter);
    	
    	return s;
    }
    
    private TextView getTextview(String text){
		TextView v = new TextView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(lp);
		v.setText(text);
		v.setTextSize(18f);
		
		return v;
    }
    
	/**
	 * Server channels come first, then sub-SDK channels. A server channel is kept when its
	 * currency is unset or equals the order currency and its gross is unset or contains the order
	 * gross. A channel priced in USD is dropped for a EUR order.
	 */
	private List<Channel> getData() {
		Map<Integer, Channel> channels = Payelex.getChannels();
		List<Channel> list = new ArrayList<Channel>();
		for(Integer i : channels.keySet()){
			if (channels.get(i) == null){
				continue;
			}
			if(channels.get(i).getCurrency() != null && !channels.get(i).getCurrency().equals(currency)){
				continue;
			}
			if(channels.get(i).getGross() != null && !channels.get(i).getGross().contains(gross)){
				continue;
			}
			if (Payelex.hiddenChannels.contains(channels.get(i).getChannel())){
				L.d("channel hidden:"+channels.get(i).getChannel());
				continue;
			}
			list.add(channels.get(i));
		}
		
		// Sub-SDK entries are added only when not hidden and needShow() is true, after all server
		// channels.
		Map<String, AbstractSubSDK> sdks = Payelex.getSubSDK();
		for (String sdkkey : sdks.keySet()){
			if (Payelex.hiddenChannels.contains(sdkkey)){
				L.d("channel hidden:"+sdkkey);
				continue;
			}
			if (sdks.get(sdkkey).needShow()){
				list.add(sdks.get(sdkkey).getChannel());
			}
		}
		return list;
	}
    
	/**
	 * Exposed to page script as "android" by setWebview. "callback" starts a payment check at
	 * once, "back" closes the activity, and any other string or null does nothing.
	 */
	private  class AndroidBridge {
        @JavascriptInterface
        public void call(final String arg) {
            handler.post(new Runnable() {
                public void run() {
                	if (arg == null){
                		return;
                	}
                    if (arg.equals("callback")) {
                    	Payelex.beginCheck(3, 0);
                    } else if (arg.equals("back")){
                    	finish();
                    }
                }
            });
        }
	}
	
	/**
	 * Builds a complete HTML page: the head defines post(), which fills a hidden form with one
	 * textarea per field and submits it, and the body calls post with the URL and the order as a
	 * JSON object literal.
	 */
	private void postHtml(String url){
		HtmlMaker html = new HtmlMaker("html");
		HtmlMaker head = new HtmlMaker("head");
		JSmake jshead =new JSmake();
		jshead.addJS("function post(URL, PARAMS) {")
		 .addJS("var temp = document.createElement(\"form\");")
		 .addJS("temp.action = URL;")
		 .addJS("temp.method = \"post\";")
		 .addJS("temp.style.display = \"none\";")
		 .addJS("for (var x in PARAMS) {")
		 .addJS("var opt = document.createElement(\"textarea\");")
		 .addJS("opt.name = x;")
		 .addJS("opt.value = PARAMS[x];")
		 .addJS("temp.appendChild(opt);")
		 .addJS("}")
		 .addJS("document.body.appendChild(temp);")
		 .addJS("temp.submit();")
		 .addJS("return temp;")
		 .addJS("}");
		
		
		head.addContent(jshead.toString());
		html.addHtml(head);
		
		// A JSONException here is only printed, and the page is still built with whatever fields
		// were added before it.
		JSONObject jdata = new JSONObject();
		try {
			jdata.put("app_key", Payelex.getAppId());
			jdata.put("uid", Payelex.getUid());
			jdata.put("product_id", productId);
			jdata.put("channel", channel);
			jdata.put("payment_method", method);
			jdata.put("elex_mobile", "true");
			jdata.put("vamount", vamount);
			jdata.put("description", description);
			jdata.put("amount", gross);
			jdata.put("currency", currency);
			jdata.put("phone", Payelex.phone);
			jdata.put("country", Payelex.getCountry());
			jdata.put("custom_data", customData);
			// Added last, so a buyer input named like a fixed field, for example "currency",
			// replaces that field's value.
			for(String k : otherinput.keySet()){
				jdata.put(k, otherinput.get(k));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		HtmlMaker body = new HtmlMaker("body");
		JSmake jsbody = new JSmake();
		// For url U and order {"uid":"7"}, the body script is post('U', {"uid":"7"}); the URL goes
		// between single quotes exactly as given.
		jsbody.addJS("post('"+url+"', "+jdata.toString()+");");
		
		body.addContent(jsbody.toString());
		html.addHtml(body);
		
		setWebview(html.toString());
	}
	
	/**
	 * Replaces the whole screen with a new full-size WebView showing the given HTML; the field
	 * keeps only the newest WebView for onDestroy.
	 */
	private void setWebview(String load) {
		
		webView = new WebView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		webView.setLayoutParams(lp);
		webView.getSettings().setJavaScriptEnabled(true);// 支持js
		webView.setVerticalScrollBarEnabled(false);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (progress != null) {
					progress.show();
				}
				// Reset on every page start, so leaving a Google checkout page for another URL
				// clears the flag.
				needCheck = false;
				if (url.contains(googlecheckstart) || url.contains(googlesandstart)){
        			needCheck = true;
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (progress != null) {
					progress.hide();
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			// 当网页加载结束时调用此地抽象类
			@Override
			public void onPageFinished(WebView view, String url) {
				if (progress != null) {
					progress.hide();
				}
				
				//google specail
				if (url.contains(googleurl) || url.contains(googleurlonline)){
					// On a Google confirmation URL the payment is taken as done. The page waits
					// one second, shows the success page, clears needCheck so onStop does not
					// check again, and calls beginCheck with a 30 * 1000 delay argument.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					view.loadUrl(successurl);
					needCheck = false;
					Payelex.beginCheck(3, 30 * 1000);
				}
				super.onPageFinished(view, url);
			}
		});
		webView.loadData(load, "text/html", "utf-8");

		// Before 4.2 a page reaches every public method of these objects, so they are added from 4.2 on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webView.addJavascriptInterface(new AndroidBridge(), "android");
			webView.addJavascriptInterface(new MokreditJS(), "mokredit");
		}
		// Focus lets the posted page take keyboard input in its forms.
		webView.requestFocus();
		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		ll.addView(webView);
		this.setContentView(ll);
	}
	
	/**
	 * Exposed to page script as "mokredit"; close() finishes the activity directly from the
	 * WebView thread, unlike AndroidBridge, which posts to handler.
	 */
	private class MokreditJS {
		@JavascriptInterface
		public void close() {
			PayelexMobileMall.this.finish();
		}
	}

	/**
	 * Dismissing the dialog here keeps it from outliving the activity window. If the buyer leaves
	 * while a Google checkout page is showing, a check starts with beginCheck(1, 0).
	 */
	protected void onStop() {
		if (progress != null) {
			progress.dismiss();
		}
		if (needCheck){
			Payelex.beginCheck(1, 0);
		}
		super.onStop();
	}

	/** The page lives on while the user is away, and goes with the screen. */
	protected void onDestroy() {
		// Stops any load in progress before destroy() frees the WebView.
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
		}
		super.onDestroy();
	}
	
    /**
     * screenSetting 2 forces portrait and 1 forces landscape; any other value leaves the
     * orientation as it is. The orientation is requested only when it differs, so an unchanged
     * value does not issue a new request.
     */
    protected void onResume(){    	
    	if (Payelex.screenSetting == 2){
    		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
    			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		}
    	}
    	if (Payelex.screenSetting == 1){
    		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
    			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		}
    	}
    	super.onResume();
    }
    
    /**
     * Only logs before the default handling; the current screen and WebView are left as they are.
     */
    public void onConfigurationChanged(Configuration newConfig) { 
    	L.d("onConfigurationChanged");
        super.onConfigurationChanged(newConfig); 
    }
}
