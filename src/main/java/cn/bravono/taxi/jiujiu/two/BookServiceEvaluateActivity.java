/*
 * Collects a passenger's rating and written review of a booked order and submits it. The radio
 * group sets satisfaction to 0, 1 or 2 and recolours the chosen label. The submit button checks
 * the review length and asks for confirmation in a dialog. It then sends orderNum, satisfaction
 * and the text through PassengerApp.datas.serviceEvaluate. On success it broadcasts
 * ACTION_REFRESH_HISTORY so an open history list reloads, and closes itself.
 */
package cn.bravono.taxi.jiujiu.two;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bravono.taxi.jiujiu.BaseActivity;
import cn.bravono.taxi.jiujiu.R;
import cn.bravono.taxi.jiujiu.app.PassengerApp;
import cn.bravono.taxi.jiujiu.common.ETException;
import cn.bravono.taxi.jiujiu.common.LoadCallback;
import cn.bravono.taxi.jiujiu.common.Toast;

public class BookServiceEvaluateActivity extends BaseActivity {

	private ImageButton titleBack;
	private TextView titleName;

	RadioGroup book_s_e_rgroup;
	RadioButton book_s_e_rbtn1; // 不满意
	RadioButton book_s_e_rbtn2; // 一般
	RadioButton book_s_e_rbtn3; // 非常满意
	EditText book_s_e_note_et;
	Button book_s_e_sub_btn;
	BookServiceEvaluateActivity context;

	/**
	 * Starts at 1, the middle choice, which matches the label highlighted in onCreate before any
	 * button is touched; only the group listener changes it.
	 */
	Integer satisfaction = 1;
	String evaluateContent = "";

	/**
	 * Read from the launching intent's "orderNum" extra, 0 when the extra is absent, and sent to
	 * the server as its decimal string.
	 */
	Long orderNum = null;

	/**
	 * Broadcast after a successful review; HistoryBookListActivity registers for this action and
	 * reloads its first page when it arrives.
	 */
	public final static String ACTION_REFRESH_HISTORY = "com.refresh.history";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_service_evaluate);
		orderNum = getIntent().getLongExtra("orderNum", 0);
		context = this;
		titleBack = (ImageButton) findViewById(R.id.title_back);
		titleName = (TextView) findViewById(R.id.title_name);

		titleName.setText(R.string.book_s_e_title_text);
		titleBack.setVisibility(View.VISIBLE);
		titleBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		book_s_e_rgroup = (RadioGroup) findViewById(R.id.book_s_e_rgroup);
		book_s_e_rbtn1 = (RadioButton) findViewById(R.id.book_s_e_rbtn1); // 不满意
		book_s_e_rbtn2 = (RadioButton) findViewById(R.id.book_s_e_rbtn2); // 一般
		book_s_e_rbtn3 = (RadioButton) findViewById(R.id.book_s_e_rbtn3); // 非常满意

		book_s_e_note_et = (EditText) findViewById(R.id.book_s_e_note_et);

		book_s_e_sub_btn = (Button) findViewById(R.id.book_s_e_sub_btn);

		// Highlights the middle label up front so the colours agree with the default satisfaction
		// of 1 before the user picks anything.
		book_s_e_rbtn2.setTextColor(getResources().getColor(
				R.color.book_state_color));

		book_s_e_rgroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Each branch paints the checked label in book_state_color and the other
						// two black, then maps the choice to 0, 1 or 2; an id matching no button
						// leaves colours and satisfaction unchanged.
						if (checkedId == book_s_e_rbtn1.getId()) {
							book_s_e_rbtn1.setTextColor(getResources().getColor(
									R.color.book_state_color));
							book_s_e_rbtn2.setTextColor(getResources().getColor(
									R.color.black));
							book_s_e_rbtn3.setTextColor(getResources().getColor(
									R.color.black));
							satisfaction = 0;
						} else if (checkedId == book_s_e_rbtn2.getId()) {
							book_s_e_rbtn1.setTextColor(getResources().getColor(
									R.color.black));
							book_s_e_rbtn3.setTextColor(getResources().getColor(
									R.color.black));
							book_s_e_rbtn2.setTextColor(getResources().getColor(
									R.color.book_state_color));
							satisfaction = 1;
						} else if (checkedId == book_s_e_rbtn3.getId()) {
							book_s_e_rbtn2.setTextColor(getResources().getColor(
									R.color.black));
							book_s_e_rbtn1.setTextColor(getResources().getColor(
									R.color.black));
							book_s_e_rbtn3.setTextColor(getResources().getColor(
									R.color.book_state_color));
							satisfaction = 2;
						}
						
					}
				});

		book_s_e_sub_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Read at tap time, so the stored text is exactly what passes the checks below and
				// is what the confirm callback later sends.
				evaluateContent = book_s_e_note_et.getText().toString();

				// Length counts chars, so a valid review holds 5 to 50 of them: 4 is refused, 5
				// and 50 pass, 51 is refused. On refusal only a toast appears and nothing is sent.
				if (evaluateContent.length() < 5) {
					Toast.show(context,
							"评价内容不能少于5个字", Toast.LENGTH_LONG);
				} else if (evaluateContent.length() > 50) {
					Toast.show(context,
							"评价内容不能大于50个字", Toast.LENGTH_LONG);
				} else {
					View view = LayoutInflater.from(context).inflate(
							R.layout.confirm_dialog, null);
					final TextView msg = (TextView) view
							.findViewById(R.id.dialog_message);
					final Button sure = (Button) view
							.findViewById(R.id.dialog_confirm);
					final Button cancel = (Button) view
							.findViewById(R.id.dialog_cancel);
					msg.setText("确定评价服务？");
					view.setLayoutParams(new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT));
					// Owned by this activity, so it needs no system alert window.
					final AlertDialog dialog = new AlertDialog.Builder(
							context).create();
					dialog.setView(view);
					// The window attributes are changed after create so the dialog spans the
					// screen width and is only as tall as its content.
					WindowManager.LayoutParams layoutParams = dialog.getWindow()
							.getAttributes();
					layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
					layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
					dialog.getWindow().setAttributes(layoutParams);
					dialog.show();
					// Cancel only closes the confirm dialog and leaves the typed review and choice
					// in place for another try.
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					sure.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// This local progress dialog shadows the confirm dialog, which is
							// already dismissed, so the callbacks below close only the progress
							// indicator.
							final ProgressDialog dialog = ProgressDialog.show(
									context, "",
									getString(R.string.submit_wait));
							PassengerApp.datas.serviceEvaluate(
									String.valueOf(orderNum), satisfaction,
									evaluateContent, new LoadCallback<String>() {

										@Override
										public void error(Throwable e) {
											// Only ETException messages are shown; other failures
											// end without a message and the page stays open.
											if (e instanceof ETException) {
												Toast.show(context, e.getMessage(),
														Toast.LENGTH_LONG);
											}
										}

										@Override
										public void handle(String param) {
											// Shows the server's reply text, tells the history
											// list to reload, then closes this screen.
											Toast.show(context, param, Toast.LENGTH_LONG);
											sendBroadcast(new Intent(
													ACTION_REFRESH_HISTORY));
											finish();
										}

										@Override
										public void complete() {
											super.complete();
											// The callback's final step, so the wait dialog is
											// closed after success and after error alike.
											dialog.dismiss();
										}

									});

						}
					});
				}
			}
		});

	}

}
