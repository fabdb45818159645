package com.xc.showflowx;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrara.comm.UCPlugin;
import com.ixrara.comm.UCService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recharge page. It checks the number and code, then opens the SMS composer with a recharge
 * message.
 */
public class PrepaidFragment extends BaseFragment {
	private static final String TAG = PrepaidFragment.class.getSimpleName();

	private TextView topTitleTextView = null;

	SharedPreferences settings;
	private UCPlugin ucPlugin;
	private String mymobile="";

	public PrepaidFragment(){  
  
    }
  
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
  
    @Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container,   
            Bundle savedInstanceState) {
    	mView = inflater.inflate(R.layout.prepaid, container, false);
        return mView;
    }  

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated...");
		if(!isInit){
			isInit=true;
			ucPlugin = getUCPlugin();
			settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
		}
		
		mymobile = settings.getString("mobile", "");
		
		//标题
		topTitleTextView=(TextView) mView.findViewById(R.id.textView_nav_top_title);
		topTitleTextView.setText(mResources.getString(R.string.more_recharge));
		
		Button button = (Button) mView.findViewById(R.id.button_prepaid_submit);
		final EditText telEditText = (EditText) mView.findViewById(R.id.editText_prepaid_tel);
		// The number field is prefilled with the stored mobile number, which may be empty.
		if(mymobile!=null){
			telEditText.setText(mymobile);
		}
		final EditText codeEditText = (EditText) mView.findViewById(R.id.editText_prepaid_code);
		
		settings = mView.getContext().getSharedPreferences(UCService.SETTING_PREFS_NAME, 0);
		
		 button.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	String tel = telEditText.getText().toString();
		        	String code = codeEditText.getText().toString();
		    		
		    		// Checks run in order: number present, number format, code present. Only when
		    		// all pass is the SMS composed.
		    		if(tel.length()<1){
		    			 new AlertDialog.Builder(v.getContext()).setTitle("提示").setMessage("请输入手机号码！").setPositiveButton(
		    			          "确定", null).show();
		    		}else if(!isPhoneNumber(tel)){
			   			 new AlertDialog.Builder(v.getContext()).setTitle("提示").setMessage("请输入11位数的手机号码！").setPositiveButton(
			   					 "确定",null).show();
		    		}else if(code.length()<1){
		    			 new AlertDialog.Builder(v.getContext()).setTitle("提示").setMessage("请输入充值码！").setPositiveButton(
		    			          "确定",null).show();
		    		}else{
		    			prepaid(tel,code);  
		    		}
		        }
		    });
	}
	
	//发送充值短信，本机号码可省略号码部分
	protected void prepaid(String tel,String psw){
		String strContent="";
		if(tel.equals(mymobile)){
			strContent = "CZ*"+psw+"#";
		}else{
			strContent = "CZ*"+tel+"*"+psw+"#";
		}
		Uri smsToUri=Uri.parse("smsto:10001");
		Intent mIntent=new Intent(Intent.ACTION_SENDTO,smsToUri);
		mIntent.putExtra("sms_body", strContent);
		startActivity(mIntent);
	}
	
	//验证手机号
	 protected boolean isPhoneNumber(String tel){
		    //验证手机号的正则表达式：13x、15x、17x、147、18x（不含184、185）开头的11位号码
		    String regexpTel = "^(1(([357][0-9])|(47)|[8][01236789]))\\d{8}$";
		    Pattern p = Pattern.compile(regexpTel);
		    Matcher m = p.matcher(tel);
		    return m.matches();
	 }

	@Override
	public void onStart() {
		super.onStart();
	}
  
	@Override
	public void onDestroy() {
        super.onDestroy();
	}
      
}
