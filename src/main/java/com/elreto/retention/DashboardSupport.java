/*
 * Shows six support tiles whose clicks all go through onClick. Five open DashboardSupportContent
 * with an integer supportValue naming the section. The chat tile opens Freshchat conversations
 * with the application context stored in onCreate. onResume hides the soft keyboard each time the
 * tab comes back.
 */
package com.elreto.retention;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.elreto.waveapp.R;
import com.freshchat.consumer.sdk.Freshchat;

public class DashboardSupport extends Fragment implements View.OnClickListener {

	private LinearLayout btnServiceCenter;
	private LinearLayout btnWriteUs;
	private LinearLayout btnCallUs;
	private LinearLayout btnExpressMail;
	private LinearLayout btnOnlineChat;
	private LinearLayout btnFAQ;

	private View rootView;

	Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.tab_support, container, false);

		btnServiceCenter = (LinearLayout) rootView.findViewById(R.id.tab_support_llayout_service_center);
		btnOnlineChat = (LinearLayout) rootView.findViewById(R.id.tab_support_llayout_chat);
		btnWriteUs = (LinearLayout) rootView.findViewById(R.id.tab_support_llayout_write_us);
		btnCallUs = (LinearLayout) rootView.findViewById(R.id.tab_support_llayout_call_us);
		btnExpressMail = (LinearLayout) rootView.findViewById(R.id.tab_support_llayout_express_mail);
		btnFAQ = (LinearLayout) rootView.findViewById(R.id.tab_support_llayout_FAQ);

		btnOnlineChat.setOnClickListener(this);
		btnServiceCenter.setOnClickListener(this);
		btnWriteUs.setOnClickListener(this);
		btnCallUs.setOnClickListener(this);
		btnFAQ.setOnClickListener(this);
		btnExpressMail.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Taken in onCreate, before the view exists, so it is set before any tile can be clicked.
		mContext = getActivity().getApplicationContext();
	}

	@Override
	public void onResume() {

		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// getView is non-null here because onResume follows onCreateView; the keyboard is hidden
		// against this view's window.
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

		super.onResume();
	}

	@Override
	public void onClick(View v) {

		Intent intent;

		switch (v.getId()) {

			// supportValue codes: service centre 0, write us 1, call us 2, FAQ 3, express mail 4;
			// FAQ and express mail appear in the opposite order to their codes.
			case R.id.tab_support_llayout_service_center:

				intent = new Intent(getActivity(), DashboardSupportContent.class);
				intent.putExtra("supportValue", 0);
				startActivity(intent);
				break;

			case R.id.tab_support_llayout_write_us:

				intent = new Intent(getActivity(), DashboardSupportContent.class);
				intent.putExtra("supportValue", 1);
				startActivity(intent);
				break;

			case R.id.tab_support_llayout_call_us:

				intent = new Intent(getActivity(), DashboardSupportContent.class);
				intent.putExtra("supportValue", 2);
				startActivity(intent);
				break;

			case R.id.tab_support_llayout_express_mail:

				intent = new Intent(getActivity(), DashboardSupportContent.class);
				intent.putExtra("supportValue", 4);
				startActivity(intent);
				break;

			case R.id.tab_support_llayout_FAQ:

				intent = new Intent(getActivity(), DashboardSupportContent.class);
				intent.putExtra("supportValue", 3);
				startActivity(intent);
				break;

			case R.id.tab_support_llayout_chat:

				Freshchat.showConversations(mContext);
				break;
		}
	}
}
