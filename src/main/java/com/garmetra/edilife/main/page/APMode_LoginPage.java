/*
 * Builds a login form from a layout in which the username is preset to admin and locked, so only
 * the password is typed. Callers run validate before reading getUsername and getPassword, and call
 * showPasswordError after a rejected login. Toasts, focus moves and keyboard changes all go
 * through post, so they run later on the view's UI thread. The eye button keeps the masked or
 * plain state in its own tag, and the keyboard follows the page's visibility.
 */
package com.garmetra.edilife.main.page;

import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.garmetra.edilife.R;

public class APMode_LoginPage extends FrameLayout {

    //控件
    private EditText usernameEdit;
    private EditText passwordEdit;
    private ImageButton showPasswordButton;




    public APMode_LoginPage(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.m_login_page, this, true);


        usernameEdit=(EditText)findViewById(R.id.m_login_username);
        passwordEdit=(EditText)findViewById(R.id.m_login_password);
        showPasswordButton=(ImageButton)findViewById(R.id.m_login_btn_show_pwd);
        // The tag holds a Boolean that togglePasswordVisibility unboxes, so it must be set before
        // any click; false matches the field being masked at start.
        showPasswordButton.setTag(false);
        showPasswordButton.setOnClickListener(v-> togglePasswordVisibility(v));

        //设置默认用户名
        usernameEdit.setText("admin");
        // Only user input is blocked; setText from code still works, so getUsername returns admin
        // unless other code changes the field.
        usernameEdit.setEnabled(false);//设置用户名EditText不可编辑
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
            // Reached when the flipped tag is true: false at start becomes true on the first
            // click, so the password shows as plain text and the icon switches, and the next click
            // flips it back.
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
           //清除密码输入框
           passwordEdit.setText("");
           //聚焦密码输入框
           passwordEdit.requestFocus();
           //显示软键盘
           InputMethodManager imm=(InputMethodManager)passwordEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
           // Only the null branch empties the password first; every call made in this file passes
           // a field, so those calls keep the typed text.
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
        // post queues the toast on the view's message queue, so this can be called from code that
        // is not on the UI thread.
        post(() -> showToast(msg));
    }

    //用于点击事件开头对输入框进行输入合法性校验
    public boolean validate() {
        // 1. 用户名 非空校验
        if (usernameEdit.getText().toString().length() == 0) {
            // At the first empty field the method shows a toast, moves focus there and returns
            // false, so the password check runs only when a username is present.
            postToast(getResources().getString(R.string.m_input_username));
            focusFieldLater(usernameEdit);
            return false;
        }
        // 2. 密码 非空校验
        if (passwordEdit.getText().toString().length() == 0) {
            postToast(getResources().getString(R.string.m_input_password));
            focusFieldLater(passwordEdit);
            return false;
        }

        //输入合法，隐藏软键盘
        hideKeyboardLater();
        // true means both fields are non-empty; the keyboard is hidden once the current UI work
        // finishes.
        return true;
    }

    //密码输入错误
    public void showPasswordError(){
        postToast(getResources().getString(R.string.m_incorrect_password));
        // Focus returns to the password field with its text kept, since a non-null field is
        // passed.
        focusFieldLater(passwordEdit);
    }

    //延时隐藏软键盘
    public  void hideKeyboardLater(){
        post(()->hideKeyboard());
    }


    //密码内容提取
    public String getPassword(){
        // Returns the raw text with no trimming, or an empty string if nothing was typed.
        return passwordEdit.getText().toString();
    }

    //用户名内容提取
    public String getUsername(){
        return usernameEdit.getText().toString();
    }

    //延时切换焦点到输入框（可以指定也可以不指定（默认密码框）），并且显示软键盘
    public void focusFieldLater(EditText t){
        // A null argument selects the password field and clears it before focusing.
        post(()->focusAndShowKeyboard(t));
    }


    //用于软键盘与当前显示页面动态联动
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // isShown also checks every ancestor, so the keyboard opens only when the page is really
        // on screen; any other visibility change hides it.
        if(visibility==VISIBLE&&isShown()){
            focusFieldLater(passwordEdit);
        }else{
            hideKeyboardLater();
        }
    }
}
