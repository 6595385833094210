/*
 * Home screen that builds three menu buttons from string arrays plus a More button. On create it
 * sends request 9001, whose reply other screens read from the local cache. When the Intent carries
 * START-INIT "yes", it also starts MainService, which begins receiving notices. render and refresh
 * are empty because no reply is shown on this screen.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.logic.core.MainService;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;

/**
 * 主界面：三个业务菜单和“更多”
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.main);
		init();
		// 下拉选项存入本地缓存，各界面从缓存读取
		RequestDispatcher.dispatch(this, new ServerRequest(9001, 1002));
		// 登录后启动：开始接收消息通知
		if ("yes".equals(getIntent().getStringExtra("START-INIT"))) {
			MainService.startMainService(this);
		}
	}

	@Override
	public void init() {
		int[] buttons = { R.id.btn_home_0, R.id.btn_home_1, R.id.btn_home_2 };
		int[] arrays = { R.array.home_array_0, R.array.home_array_1, R.array.home_array_2 };
		for (int i = 0; i < buttons.length; i++) {
			Button button = (Button) findViewById(buttons[i]);
			// 菜单的第一项是它的标题
			button.setText(getResources().getStringArray(arrays[i])[0]);
			// The tag holds the array resource id. onClick reads it back and passes it as "array",
			// so HomeActivity shows the menu of the tapped button.
			button.setTag(arrays[i]);
			button.setOnClickListener(this);
		}
		findViewById(R.id.btn_more).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_more) {
			startActivity(new Intent(this, MoreActivity.class));
		} else {
			// The cast holds because every button wired to this listener, other than btn_more, got
			// an Integer tag in init.
			startActivity(new Intent(this, HomeActivity.class).putExtra("array", (Integer) view.getTag()));
		}
	}

	@Override
	public void render(Object[] params) {
	}

	@Override
	public void refresh() {
	}
}
