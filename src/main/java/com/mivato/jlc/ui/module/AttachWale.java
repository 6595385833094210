/*
 * Shows an attachment line: a file name and size when given a file path, or the raw text in grey
 * otherwise. The starting value comes from the first attribute of the XML attribute set. getValue
 * returns the path only when it was recognised as a file.
 */
package com.mivato.jlc.ui.module;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivato.jlc.ui.R;
import com.mivato.jlc.ui.ResourceIds;
import com.mivato.jlc.ui.listener.OnTouchDownListener;
import com.mivato.jlc.util.utils.FileUtil;
import com.mivato.jlc.util.utils.NumberUtils;

import java.io.File;

/**
 * 内容摘要：附件纸壳
 */
public class AttachWale extends LinearLayout {

    private LinearLayout attachLayout;
    private TextView attachTextView;
    private String value;

    public AttachWale(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                ResourceIds.PublicAttrs.attrs_public_define);
        // Read before recycle, because the TypedArray must not be used after it is recycled.
        value = typedArray.getString(0);
        typedArray.recycle();

        View rootView = LayoutInflater.from(context).inflate(
                R.layout.attach_wale, null);
        rootView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        super.addView(rootView);

        attachTextView = (TextView) rootView.findViewById(R.id.tv_attach);
        attachLayout = (LinearLayout) rootView.findViewById(R.id.ll_attach);

        this.setValue(value);
    }

    public void setOnTouchDownListener(OnTouchDownListener onTouchDownListener) {
        attachLayout.setOnTouchListener(onTouchDownListener);
    }

    public void setValue(String path) {
        String fieldName = FileUtil.getFileName(path);
        // A null file name means the text is treated as placeholder text, so getValue returns null
        // for it.
        if(fieldName == null){
            this.value = null;
            attachTextView.setText(path);
            attachTextView.setTextColor(super.getContext().getResources().getColor(R.color.gray));
        } else {
            this.value = path;
            // 获得文件大小
            File file = new File(path);
            long size = file.length();
            // Bytes become megabytes, so 1,572,864 bytes give 1.5 before rounding; a missing file
            // has length 0 and shows as 0M.
            double m = (double) size / 1024 / 1024;
            // This local value shadows the field, which keeps the path set above.
            String value = NumberUtils.round(m) + "M";
            String html = super.getResources().getString(R.string.text_html_s_s_0, fieldName, value);

            attachTextView.setText(Html.fromHtml(html));
            attachTextView.setTextColor(super.getContext().getResources().getColor(R.color.black));
        }
    }
    
    public String getValue() {
        return this.value;
    }

}
