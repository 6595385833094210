/*
 * Shows the tracking history of one shipment as a column of message bubbles beside a timeline.
 * init reads the carrier and number from the intent, shows them, locks navigation and dispatches
 * the lookup; render hands the returned traces to showLogistics and then unlocks navigation and
 * hides loading whatever the outcome. showLogistics prepends a summary entry and inflates one
 * bubble per entry, and each bubble's first layout pass calls drawTrackLines, which records its
 * top and, once every entry has one, builds the line segments and date labels in timesLayout from
 * those positions. refresh simply repeats init.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.LogisticTrace;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.DateUtils;
import com.mivato.jlc.util.utils.DensityUtils;
import com.mivato.jlc.util.utils.ListUtils;

import java.util.List;

public class LogisticActivity extends BaseActivity {

  private TextView companyText;
  private TextView codeText;
  private TextView emptyText;
  
  private LinearLayout timesLayout;
  private LinearLayout thingsLayout;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.setContentView(R.layout.logistic);
    
    timesLayout = (LinearLayout) super.findViewById(R.id.ll_times);
    thingsLayout = (LinearLayout) super.findViewById(R.id.ll_things);
    companyText = (TextView) super.findViewById(R.id.tv_logistic_company);
    codeText = (TextView) super.findViewById(R.id.tv_logistic_code);
    emptyText = (TextView) super.findViewById(R.id.tv_empty);
    this.init();
  }
  
  /**
   * init data
   */
  @Override
  public void init() {
    Intent intent = super.getIntent();
    // Both extras are shown unchanged and sent back under the same keys.
    String company = intent.getStringExtra("freightMode");
    String code = intent.getStringExtra("expressNo");
    companyText.setText(company);
    codeText.setText(code);
    
    // Navigation stays disabled until render runs, which re-enables it for every reply flag.
    TitleHeader.setNavigationEnabled(this, null, false);
    DialogUtils.showLoading(this);
    
    ServerRequest serverRequest = new ServerRequest(3001, 1002);
    serverRequest.put("freightMode", company);
    serverRequest.put("expressNo", code);
    RequestDispatcher.dispatch(this, serverRequest);
  }
  
  @Override
  public void render(Object[] objects) {
    // objects[1] is the flag; on "session_valid" objects[2] holds the trace list.
    String flag = (String) objects[1];
    if (flag.equals("session_valid")) {
      List<LogisticTrace> ps = (List<LogisticTrace>) objects[2];
      showLogistics(ps);
    } else if (flag.equals("communicate_error")) {
      Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
    } else {
      Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
    }
    
    TitleHeader.setNavigationEnabled(this, null, true);
    DialogUtils.hideLoading(this);
  }

  /**
   * refresh callback
   */
  @Override
  public void refresh() {
    this.init();
  }
  
  /**
   * 显示物流信息
   */
  private void showLogistics(final List<LogisticTrace> ps) {
    // Both columns are emptied first so refresh rebuilds rather than appends.
    timesLayout.removeAllViews();
    thingsLayout.removeAllViews();
    
    if (ListUtils.isNotEmpty(ps)) {
      // 构造最开始的送货时间
      int hour = (int) ((ps.get(ps.size() - 1).getTime().getTime() - ps.get(0).getTime().getTime())
          / 1000 / 60 / 60);
      // Whole hours between the first and last trace, truncated, are split into days and hours: 50
      // hours gives day 2 and hour 2 and the days-and-hours text, 48 gives the days-only text, 5
      // the hours-only text and under one hour the plain text.
      int day = hour / 24;
      hour = hour % 24;
      LogisticTrace sendPoint = new LogisticTrace();
      // The summary entry takes the first trace's time.
      sendPoint.setTime(ps.get(0).getTime());
      
      if (day != 0 && hour != 0) {
        sendPoint.setMessage(super.getString(R.string.logistic_send_note_dh, day, hour));
      } else if (day != 0) {
        sendPoint.setMessage(super.getString(R.string.logistic_send_note_d, day));
      } else if (hour != 0) {
        sendPoint.setMessage(super.getString(R.string.logistic_send_note_h, hour));
      } else {
        sendPoint.setMessage(super.getString(R.string.logistic_send_note));
      }
      
      // The entry is inserted into the list render passed in, so from here on index 0 is the
      // summary and drawTrackLines sees it too.
      ps.add(0, sendPoint);
      
      for (int i = 0; i < ps.size(); i++) {
        LogisticTrace point = ps.get(i);
        final View itemView = LayoutInflater.from(this).inflate(R.layout.logistic_item, null);
        final ImageView arrowView = (ImageView) itemView.findViewById(R.id.iv_arrow);
        TextView messageView = (TextView) itemView.findViewById(R.id.tv_thing);
        final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT);
        if (i > 0) {
          // Top margins are raw pixels: 50 above the first real trace, 40 above later ones, none
          // above the summary.
          params.topMargin = i == 1 ? 50 : 40;
        }
        itemView.setLayoutParams(params);
        
        // The last entry is drawn orange and all earlier ones pink.
        if (i == ps.size() - 1) {
          messageView.setBackgroundResource(R.drawable.box_corner_orange);
          messageView.setTextColor(super.getResources().getColor(R.color.white));
          arrowView.setBackgroundResource(R.drawable.arrow_left_orange);
        } else {
          messageView.setBackgroundResource(R.drawable.box_corner_pink);
          messageView.setTextColor(super.getResources().getColor(R.color.gray));
          arrowView.setBackgroundResource(R.drawable.arrow_left_pink);
        }
        
        String message = point.getMessage();
        // Real traces get their time as HH:mm plus two spaces before the text and are
        // left-aligned; the summary is centred without a time.
        if (i > 0) {
          messageView.setGravity(Gravity.LEFT);
          message = DateUtils.format(point.getTime(), "HH:mm  ") + point.getMessage();
        } else {
          messageView.setGravity(Gravity.CENTER);
        }
        messageView.setText(message);
        
        // The tag lets drawTrackLines store this bubble's top on its trace.
        itemView.setTag(point);
        itemView.getViewTreeObserver().addOnGlobalLayoutListener(
            new OnGlobalLayoutListener() {
              @Override
              public void onGlobalLayout() {
                // Removing the listener first means each bubble reports its position once.
                itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                drawTrackLines(itemView, ps);
              }
            });
        thingsLayout.addView(itemView);
      }
      
      timesLayout.setVisibility(View.VISIBLE);
      thingsLayout.setVisibility(View.VISIBLE);
      emptyText.setVisibility(View.GONE);
      
    } else {
      timesLayout.setVisibility(View.GONE);
      thingsLayout.setVisibility(View.GONE);
      emptyText.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * 所有条目布局完成后绘制时间线
   */
  private void drawTrackLines(View itemView, List<LogisticTrace> ps) {
    // Stores this bubble's top as the "top" attribute of its trace, then returns while any entry
    // still has no attributes, so only the call that completes the set builds the lines.
    LogisticTrace selectedPoint = (LogisticTrace) itemView.getTag();
    selectedPoint.putAttribute("top", itemView.getTop());
    
    for (LogisticTrace point : ps) {
      if (point.getAttributes() == null) {
        return;
      }
    }
    
    String lastDay = null;
    // One segment per gap between neighbouring entries, as tall as the difference of their tops;
    // the first gap adds 23 dp, so tops of 0 and 120 px give 120 px plus 23 dp.
    for (int i = 0; i < ps.size() - 1; i++) {
      final View lineView = LayoutInflater.from(this).inflate(R.layout.logistic_line, null);
      int top = (Integer) ps.get(i + 1).getAttribute("top") - (Integer) ps.get(i).getAttribute("top");
      if (i == 0) {
        top += DensityUtils.dpToPx(this, 23);
      }
      final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, top);
      lineView.setLayoutParams(params);
      
      // The car icon appears on the first segment only, and the point is orange on the last
      // segment and grey elsewhere.
      lineView.findViewById(R.id.iv_car).setVisibility(i == 0 ? View.VISIBLE : View.GONE);
      ImageView pointView = (ImageView) lineView.findViewById(R.id.iv_point);
      if (i == ps.size() - 1 - 1) {
        pointView.setImageResource(R.drawable.logistic_point_orange);
      } else {
        pointView.setImageResource(R.drawable.logistic_point_gray);
      }
      
      // Each segment is labelled with the later entry's MM-dd, hidden when it matches the previous
      // label so each day is shown once.
      String day = DateUtils.format(ps.get(i + 1).getTime(), "MM-dd");
      TextView timeView = (TextView) lineView.findViewById(R.id.tv_time);
      if (day.equals(lastDay)) {
        timeView.setVisibility(View.GONE);
      } else {
        timeView.setText(day);
        timeView.setVisibility(View.VISIBLE);
        lastDay = day;
      }

      timesLayout.addView(lineView);
    }
  }

}
