/*
 * Collects invoice details and submits them for the current mobile number. Tapping the content
 * text opens a popup at the bottom with a wheel built from the invoice_content string array. Its
 * confirm button copies the chosen label into the text and stores the 1-based index in
 * invoice_content. The save button reads the title and address fields and rejects empty ones. It
 * then asks for confirmation and calls PassengerApp.datas.saveInvoiceInfo behind a progress
 * dialog, closing the activity on success.
 */
package cn.bravono.taxi.jiujiu.three;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.Toast;
import cn.bravono.taxi.jiujiu.wheel.ArrayWheelAdapter;
import cn.bravono.taxi.jiujiu.wheel.WheelView;

/**
 * 
 * @Description:发票信息
 *
 */


public class MyInvoiceInfo extends BaseActivity{
	/**
	 * context对象
	 */
	private MyInvoiceInfo context;
	/**
	 * 返回按钮
	 */
	private ImageButton titleBack;
	/**
	 * 标题
	 */
	private TextView titleName;
	/**
	 * 标题上的按钮
	 */
	private Button btn_save;
	/**
	 * 发票内容显示
	 */
	private TextView invoiceContentText;
	/**
	 *  主页面选项布局View
	 *
	 */
	private View tmpView;
	/**
	 * 发票内容选项集合
	 */
	String[] invoiceContents;
	/**
	 * 发票内容编号（从1开始）
	 */
	Integer invoice_content=1;
	/**
	 * 发票内容
	 */
	private Spinner invoice_content_spinner;
	/**
	 * 抬头名称
	 */
	EditText my_invoice_name;
	/**
	 * 邮递地址
	 */
	EditText my_invoice_addr;
	
	/**
	 * 发票抬头
	 */
	String invoice_name; 
	/**
	 * 邮递地址
	 */
	String invoice_addr; 
	
	
	/**
	 * All views are looked up and every listener is attached here. invoice_content keeps its
	 * initial value 1 until the wheel is confirmed, so saving without opening the picker submits
	 * content number 1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_invoice_info);
		context=this;
		titleBack=(ImageButton) findViewById(R.id.title_back);
		titleName=(TextView) findViewById(R.id.title_name);
		// The shared title-bar button is relabelled and shown so it acts as the save button for
		// this screen.
		btn_save=(Button) findViewById(R.id.title_btn);
		btn_save.setText(R.string.my_info_save_note);
		btn_save.setVisibility(View.VISIBLE);
		titleName.setText(R.string.my_info_note_name);
		titleBack.setVisibility(View.VISIBLE);
		my_invoice_name=(EditText) findViewById(R.id.my_invoice_name);
		my_invoice_addr=(EditText) findViewById(R.id.my_invoice_addr);
		
		// tmpView is used only as the parent view that showAtLocation needs to place the popup at
		// the bottom of the window.
		tmpView=findViewById(R.id.my_invoice_info);
		invoiceContentText=(TextView) findViewById(R.id.my_invoice_content);
		// Wheel row i of this array is stored as content number i+1.
		invoiceContents = getResources().getStringArray(R.array.invoice_content);
		
		invoiceContentText.setOnClickListener(new View.OnClickListener() {
			
			// These live on the listener object, so they persist across taps; the nested button
			// and dismiss listeners reach them through it.
			private PopupWindow window;
			private WheelView invoiceContentWheel;

			@Override
			public void onClick(View v) {
				// The soft keyboard may still be open from the text fields, and hiding it keeps
				// the bottom popup from being covered.
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE); 
	            imm.hideSoftInputFromWindow(invoiceContentText.getWindowToken(),0); //强制隐藏键盘 
	             
				// A new view is inflated on every tap and invoiceContentWheel is rebound to its
				// wheel, so the confirm button reads the wheel that is actually shown.
				View view = LayoutInflater.from(context).inflate(R.layout.selected_airport, null);
				((TextView) view.findViewById(R.id.selected_title)).setText("请选择发票内容");
				invoiceContentWheel = (WheelView) view.findViewById(R.id.airport);
				
				Button sure=(Button) view.findViewById(R.id.btn_sure);
				Button cancel=(Button) view.findViewById(R.id.btn_cancel);
				cancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Cancelling leaves both the displayed text and invoice_content unchanged.
						window.dismiss();
						window = null;
						
					}
				});
				
				sure.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						invoiceContentText.setText(invoiceContentWheel.getAdapter().getItem(invoiceContentWheel.getCurrentItem()));
						// The wheel index is 0-based but the stored content number starts at 1, so
						// the first entry of invoiceContents becomes 1 and the third becomes 3.
						invoice_content=(invoiceContentWheel.getCurrentItem()+1);
						window.dismiss();
						window = null;
					}
				});
				
				// The adapter is rebuilt and the selection reset on every tap, so the picker
				// always opens at the first entry rather than at the previous choice.
				invoiceContentWheel.setAdapter(new ArrayWheelAdapter<String>(invoiceContents));
				invoiceContentWheel.TEXT_SIZE=23;
				invoiceContentWheel.setLabel("");
				//设置最初选中的项
				invoiceContentWheel.setCurrentItem(0);
				// The popup is built only when none is held; it is set back to null whenever it is
				// dismissed (either button or a touch outside), so the next tap builds a fresh one
				// around the newly inflated view.
				if(window == null){
					window = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
					window.setAnimationStyle(R.style.popuStyle);//popupWindow 弹出框动画
					// A non-null background is what lets a touch outside the popup, or the back
					// key, dismiss it, and that dismissal runs the listener below.
					window.setBackgroundDrawable(new BitmapDrawable());
					window.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							window = null;
						}
					});
				}
				// The popup is shown along the bottom edge with no offset.
				window.showAtLocation(tmpView,Gravity.BOTTOM,0,0);
			}
		});
		
		
		titleBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				MyInvoiceInfo.this.finish();
				
			}
		});
		
		btn_save.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The values are copied into fields at click time, and the confirm callback below
				// sends these copies.
				invoice_name=my_invoice_name.getText().toString();
				invoice_addr=my_invoice_addr.getText().toString();
				
				// Only an exactly empty string is rejected, so a title of "  " passes the check.
				if (invoice_name.equals("")||invoice_addr.equals("")) {
					Toast.show(context, "发票抬头和邮寄地址不能为空", Toast.LENGTH_SHORT);
					return;
				}
				View view = LayoutInflater.from(context).inflate(
						R.layout.confirm_dialog, null);

				TextView msg = (TextView) view.findViewById(R.id.dialog_message);
				Button sure = (Button) view.findViewById(R.id.dialog_confirm);
				Button cancel = (Button) view.findViewById(R.id.dialog_cancel);

				msg.setText("确定保存发票信息？");
				view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));

				// The dialog is built on the application context rather than the activity, so its
				// window type is set to TYPE_SYSTEM_ALERT before it is shown.
				final AlertDialog dialog = new AlertDialog.Builder(getApplicationContext()).create();
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				dialog.setView(view);

				// Width and height are applied through the window attributes after setView and
				// before show.
				WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
				params.width = LayoutParams.MATCH_PARENT;
				params.height = LayoutParams.WRAP_CONTENT;

				dialog.getWindow().setAttributes(params);

				dialog.show();
				cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				sure.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// This progress dialog shadows the confirm dialog's name; from here on,
						// the callback's dismiss acts on the progress dialog.
						final ProgressDialog dialog=ProgressDialog.show(context, "", getString(R.string.submit_wait));
						// The request carries the mobile number, the 1-based content number, and
						// the title and address read when save was tapped.
						PassengerApp.datas.saveInvoiceInfo(PassengerApp.mobile, invoice_content, invoice_name, invoice_addr,
								new LoadCallback<String>() {
									
									@Override
									public void error(Throwable e) {
										// Only ETException messages reach the user; any other
										// failure shows nothing here.
										if(e instanceof ETException){
											Toast.show(context, e.getMessage(), Toast.LENGTH_SHORT);
									    }
										
									}

									@Override
									public void handle(String param) {
										
										Toast.show(context,"发票信息保存成功",Toast.LENGTH_SHORT);
										MyInvoiceInfo.this.finish();
									}
									@Override
									public void complete() {
										// The progress dialog is dismissed when the load reports
										// completion, separately from the success and error paths.
										super.complete();
										dialog.dismiss();
									}
						});
					}
				});
			}
		});

	}
}
