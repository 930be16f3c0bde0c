/*
 * Builds a password form for one scanned Wi-Fi network passed to the constructor, whose ssid and
 * encryption fields set up the page. For a WEP network it shows a key-number radio group and
 * limits the password to 26 characters; for other networks it hides the group and clears its
 * selection. Callers run validate, then read getPassword, getWEPKeyIndex and getData for the
 * chosen network. As on the login page, toasts, focus and keyboard changes are posted to run later
 * on the UI thread. The eye button keeps its masked or plain state in its tag, and the keyboard
 * follows the page's visibility.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.text.InputFilter;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.device.model.NetworkSurveyResponse;
import com.garmetra.edilife.R;

public class APMode_WiFiPasswordPage extends FrameLayout {

    //控件
    private TextView ssidText;
    private TextView wepKeyText;
    private RadioGroup wepKeyGroup;
    private EditText passwordEdit;
    private ImageButton showPasswordButton;
    /**
     * Set once in the constructor and returned by getData, so the caller gets back the same entry
     * it passed in.
     */
    private NetworkSurveyResponse.WifiSurveyEntry data;


    public APMode_WiFiPasswordPage(Context context,NetworkSurveyResponse.WifiSurveyEntry wifiSurveyEntry) {
        super(context);
        // The entry and its encryption must be non-null, since encryption.equals is called on them
        // below.
        this.data  = wifiSurveyEntry;

        LayoutInflater.from(context).inflate(R.layout.m_ap_mode_password_page, this, true);

        //加载控件
        ssidText=(TextView) findViewById(R.id.m_ap_mode_password_txt_ssid);
        wepKeyText=(TextView) findViewById(R.id.m_ap_mode_password_txt_wep_key);
        wepKeyGroup=(RadioGroup) findViewById(R.id.m_ap_mode_password_grp_wep_key);
        passwordEdit=(EditText) findViewById(R.id.m_ap_mode_password_edt_password);
        showPasswordButton=(ImageButton) findViewById(R.id.m_ap_mode_password_btn_show_password);
        // Sets the Boolean that the toggle unboxes; without it the first click would fail while
        // unboxing null.
        showPasswordButton.setTag(false);
        showPasswordButton.setOnClickListener(v-> togglePasswordVisibility(v));

        //设置SSID
        ssidText.setText(getResources().getString(R.string.m_ssid_)+this.data.ssid);

        //判断是否为WEP模式，是则显示WEP Key并且设定密码限制为26位
        if (this.data.encryption.equals("WEP") ){
            wepKeyText.setVisibility(VISIBLE);
            wepKeyGroup.setVisibility(VISIBLE);
            // The length filter stops typed or pasted text from going past 26 characters; the
            // non-WEP branch adds no filter of its own.
            passwordEdit.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(26)
            });
        } else {
            // With no button checked, getWEPKeyIndex returns -1 for non-WEP networks unless other
            // code checks a button.
            wepKeyGroup.clearCheck();
            wepKeyText.setVisibility(GONE);
            wepKeyGroup.setVisibility(GONE);
        }
    }



    /****************************************************
     *                 内部方法
     ****************************************************/

    //隐藏软键盘
    private void hideKeyboard(){
        //实例化
        InputMethodManager imm=(InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        //隐藏软键盘
        imm.hideSoftInputFromWindow(getWindowToken(),0);
    }


    //切换 密码框 可见 / 不可见 状态
    private void togglePasswordVisibility(View v){

        //使用Tag记录当前密码框状态
        boolean tag=!(boolean)(showPasswordButton.getTag());

        //对密码框Button的Tag进行赋值
        showPasswordButton.setTag(tag);

        //切换到可见状态(显示密码框内容)
        if(true==(boolean)(showPasswordButton.getTag())){
            // The first click turns the false tag into true and shows the password as plain text;
            // a second click masks it again.
            showPasswordButton.setImageResource(R.drawable.m_on);
            passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        //切换到不可见状态(隐藏密码框内容)
        else{
            showPasswordButton.setImageResource(R.drawable.m_off);
            passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

    }


    //用于设置  编辑框焦点 显示软键盘
    private void focusAndShowKeyboard(EditText t){

        //默认 密码输入框
        if(null==t){

            //聚焦密码输入框
            passwordEdit.requestFocus();
            //显示软键盘
            InputMethodManager imm=(InputMethodManager)passwordEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Unlike the login page, the null case here keeps the typed password while focusing.
            imm.showSoftInput(passwordEdit,0);

        }
        //其他输入框
        else{
            //焦点切换到输入框
            t.requestFocus();
            //显示软键盘
            InputMethodManager imm=(InputMethodManager)t.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(t,0);
        }
    }


    //用于显示提示框方法
    private  void showToast(String msg) {
        //实例化Toast
        Toast t=Toast.makeText(this.getContext(),msg,Toast.LENGTH_SHORT);
        //居中设置
        t.setGravity(Gravity.CENTER,0,0);
        //显示提示框
        t.show();
    }


    /****************************************************
     *            外部可调用方法(线程安全)
     ***************************************************/
    //在UI线程显示提示框
    private   void  postToast(String msg) {
        post(() -> showToast(msg));
    }

    //用于点击事件开头对输入框进行输入合法性校验
    public boolean validate() {

        // 1. 密码 非空校验
        if (passwordEdit.getText().toString().length() == 0) {
            // Only emptiness is checked here, so a WEP password shorter than 26 characters, or a
            // missing key number, still passes.
            postToast(getResources().getString(R.string.m_input_password));
            focusFieldLater(passwordEdit);
            return false;
        }

        //输入合法，隐藏软键盘
        hideKeyboardLater();
        // true means the password is non-empty; the keyboard is hidden once the current UI work
        // finishes.
        return true;
    }


    //延时隐藏软键盘
    public  void hideKeyboardLater(){
        post(()->hideKeyboard());
    }

    //网络数据提取
    public NetworkSurveyResponse.WifiSurveyEntry getData(){
        return data;
    }




    //密码内容提取
    public String getPassword(){
        return passwordEdit.getText().toString();
    }

    // 获取WEP加密的密码所选的key序号
    public int getWEPKeyIndex(){
        // Maps the checked radio button to key numbers 1 to 4; getCheckedRadioButtonId gives -1
        // when nothing is checked, which matches no id and falls through.
        if ( wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_password_btn_wep_key_1)
            return 1;
        else if (wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_password_btn_wep_key_2)
            return 2;
        else if (wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_password_btn_wep_key_3)
            return 3;
        else if (wepKeyGroup.getCheckedRadioButtonId() == R.id.m_ap_mode_password_btn_wep_key_4)
            return 4;

        // -1 means no key button is checked, which is what a non-WEP network yields after
        // clearCheck.
        return -1;
    }

    //延时切换焦点到输入框（可以指定也可以不指定（默认密码框）），并且显示软键盘
    public void focusFieldLater(EditText t){
        // Posting moves the focus and keyboard work onto the UI thread's queue; a null argument
        // selects the password field.
        post(()->focusAndShowKeyboard(t));
    }


    //用于软键盘与当前显示页面动态联动
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // The keyboard opens for the password field only when the page and all its ancestors are
        // visible; becoming hidden or gone hides the keyboard.
        if(visibility==VISIBLE&&isShown()){
            focusFieldLater(passwordEdit);
        }else{
            hideKeyboardLater();
        }
    }
}
