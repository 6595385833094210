/*
 * Walks the user through a chain of single-choice groups that describe the board's layer
 * structure, and hands the picks back to the caller as a String array under "ranks" with result
 * code 1001. After the startup request, render builds the first group from cached items and one
 * input row per layer for the last group, then restoreSelections wires the clicks and reapplies
 * any earlier "ranks" array. Each click either reveals the next group or ends the walk in
 * collectResult, which works out how far the user got from which groups are visible. The per-layer
 * inputs must all be filled before Confirm returns them.
 */
package com.mivato.jlc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivato.jlc.base.BaseActivity;
import com.mivato.jlc.entity.InvoiceType;
import com.mivato.jlc.model.ServerRequest;
import com.mivato.jlc.logic.CacheQuery;
import com.mivato.jlc.logic.core.RequestDispatcher;
import com.mivato.jlc.ui.module.ImageCheck;
import com.mivato.jlc.ui.module.TitleHeader;
import com.mivato.jlc.util.DialogUtils;
import com.mivato.jlc.util.utils.ListUtils;
import com.mivato.jlc.util.utils.StringUtils;

import java.util.List;

public class PcbOrderLayerActivity extends BaseActivity {
    public static final int RESULT_CODE_LAYER = 1001;

    private LinearLayout layer0Group;
    private LinearLayout layer1Group;
    private LinearLayout layer2Group;
    private LinearLayout layer3Group;
    private TextView emptyView;
    private TextView layerHint;
    private Button confirmButton;
    private Button cancelButton;
    private EditText[] rankInputs;// 各层输入框
    /**
     * Read from the "layer" extra, defaulting to 6; it sets both the size of rankInputs and the
     * number of per-layer rows.
     */
    private Integer layerCount;

    /**
     * Only these picks advance: a group-0 item whose InvoiceType flag is "yes", "L11" in group 1
     * and "L22" in group 2. Any other pick ends the walk through collectResult with the groups
     * reached so far.
     */
    private View.OnClickListener checkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ImageCheck checkbox = (ImageCheck) view;
            if (checkbox.getGroup() == R.id.ll_layer_0) {
                InvoiceType action = (InvoiceType) checkbox.getTag();
                if ("yes".equals(action.getFlag())) {
                    PcbOrderLayerActivity.this.showLayerGroup1();
                } else {
                    PcbOrderLayerActivity.this.collectResult();
                }
            } else if (checkbox.getGroup() == R.id.ll_layer_1) {
                if (checkbox.getValue().equals("L11")) {
                    PcbOrderLayerActivity.this.showLayerGroup2();
                } else {
                    PcbOrderLayerActivity.this.collectResult();
                }
            } else if (checkbox.getGroup() == R.id.ll_layer_2) {
                if (checkbox.getValue().equals("L22")) {
                    PcbOrderLayerActivity.this.showLayerGroup3();
                } else {
                    // Hidden first because collectResult reads visibility, and a table still
                    // showing from an earlier "L22" pick would add per-layer entries.
                    PcbOrderLayerActivity.this.layer3Group.setVisibility(View.GONE);
                    PcbOrderLayerActivity.this.collectResult();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.pcb_order_layer);
        this.layer0Group = (LinearLayout) super.findViewById(R.id.ll_layer_0);
        this.layer1Group = (LinearLayout) super.findViewById(R.id.ll_layer_1);
        this.layer2Group = (LinearLayout) super.findViewById(R.id.ll_layer_2);
        this.layer3Group = (LinearLayout) super.findViewById(R.id.ll_layer_3);

        this.layerHint = (TextView) super.findViewById(R.id.tv_layer);
        this.emptyView = (TextView) super.findViewById(R.id.tv_empty);
        this.confirmButton = (Button) super.findViewById(R.id.btn_confirm);
        this.cancelButton = (Button) super.findViewById(R.id.btn_cancel);
        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PcbOrderLayerActivity.this.validateRanks();
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PcbOrderLayerActivity.this.goBack();
            }
        });
        this.init();
    }

    @Override
    public void init() {
        this.layerCount = super.getIntent().getIntExtra("layer", 6);

        // The slots stay empty until render inflates the rows and stores one EditText in each.
        this.rankInputs = new EditText[this.layerCount];

        TitleHeader.setNavigationEnabled(this, null, false);
        DialogUtils.showLoading(this);
        ServerRequest request = new ServerRequest(9001, 1002);
        RequestDispatcher.dispatch(this, request);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void render(Object[] output) {
        String result = (String) output[1];
        if (result.equals("session_valid")) {
            // Every group is hidden and the empty view shown first; only a non-empty cached list
            // rebuilds group 0 and the table and brings them back through restoreSelections, so an
            // empty list leaves just the empty view.
            List<InvoiceType> pcbLayers = CacheQuery.queryItems(this, 10, 13);
            this.emptyView.setVisibility(View.VISIBLE);
            this.layerHint.setVisibility(View.GONE);
            this.layer0Group.setVisibility(View.GONE);
            this.layer1Group.setVisibility(View.GONE);
            this.layer2Group.setVisibility(View.GONE);
            this.layer3Group.setVisibility(View.GONE);
            this.layerHint.setText(R.string.prompt_choose_format);
            this.layer0Group.removeAllViews();
            if (ListUtils.isNotEmpty(pcbLayers)) {
                int length = pcbLayers.size();
                for (int i = 0; i < length; i++) {
                    ImageCheck checkBox = (ImageCheck) LayoutInflater
                            .from(this).inflate(R.layout.pcb_order_layer_item0, null);
                    this.layer0Group.addView(checkBox);
                    InvoiceType action = pcbLayers.get(i);
                    checkBox.setTag(action);
                    checkBox.setLabel(action.getLabel());
                    checkBox.setValue(action.getValue());
                    checkBox.setGroup(R.id.ll_layer_0);
                    // 在选项之间添加分隔线
                    if (i < length - 1) {
                        View line = LayoutInflater.from(this).inflate(R.layout.pcb_order_layer_line0, null);
                        this.layer0Group.addView(line);
                    }
                    DialogUtils.setItemBackground(checkBox, i, length);// 给背景赋值
                }

                // The per-layer group's first child is the table; it is cleared and refilled with
                // layerCount rows labelled from 1, with separators only between rows, so 4 layers
                // give 4 rows and 3 separators.
                TableLayout tableLayout = (TableLayout) this.layer3Group.getChildAt(0);
                tableLayout.removeAllViews();

                for (int i = 0; i < this.layerCount; i++) {
                    TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.pcb_order_layer_item1, null);
                    tableLayout.addView(row);
                    TextView label = (TextView) row.getChildAt(0);
                    label.setText(super.getString(R.string.tag_layer_rank_d, (i + 1)));
                    if (i < this.layerCount - 1) {
                        View line = LayoutInflater.from(this).inflate(R.layout.pcb_order_layer_line1, null);
                        tableLayout.addView(line);
                    }
                    // Child 1 of each row becomes the input for that layer, indexed from 0.
                    this.rankInputs[i] = (EditText) row.getChildAt(1);
                }
                this.restoreSelections();
            }
        } else if (result.equals("communicate_error")) {
            Toast.makeText(this, R.string.communicate_error, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.system_server_error, Toast.LENGTH_SHORT).show();
        }

        TitleHeader.setNavigationEnabled(this, null, true);
        DialogUtils.hideLoading(this);
    }

    @Override
    public void refresh() {
        this.init();
    }

    private void validateRanks() {
        // Stops at the first empty input and focuses it; collectResult runs only when every input
        // has text.
        for (EditText widget : this.rankInputs) {
            String value = widget.getText().toString();
            if (StringUtils.isEmpty(value)) {
                Toast.makeText(this, R.string.prompt_layer_gerber, Toast.LENGTH_SHORT).show();
                widget.requestFocus();
                return;
            }
        }
        this.collectResult();
    }

    private void goBack() {
        super.back();
    }

    private void restoreSelections() {
        this.emptyView.setVisibility(View.GONE);
        this.layerHint.setVisibility(View.VISIBLE);
        this.layer0Group.setVisibility(View.VISIBLE);
        // Expected in the layout collectResult writes: value and label pairs for groups 0 to 2 in
        // slots 0 to 5, per-layer entries from slot 6, and a summary in the last slot.
        String[] ranks = (String[]) super.getIntent().getSerializableExtra("ranks");

        LinearLayout[] containers = new LinearLayout[] {
                this.layer0Group, this.layer1Group, this.layer2Group
        };
        for (int i = 0, length = containers.length; i < length; i++) {
            LinearLayout group = containers[i];
            int count = group.getChildCount();
            for (int j = 0; j < count; j++) {
                View widget = group.getChildAt(j);
                if (widget instanceof ImageCheck) {
                    ImageCheck checkbox = (ImageCheck) widget;
                    checkbox.setOnClickListener(this.checkListener);
                    if (ranks != null) {
                        // Group i's saved value sits at slot i*2, so groups 0, 1 and 2 compare
                        // against slots 0, 2 and 4, and an item is checked only when its value
                        // matches.
                        checkbox.setChecked(checkbox.getValue().equals(ranks[i * 2]));
                    }
                }
            }
        }

        // A null last slot means the earlier walk ended before the per-layer table, so there are
        // no entries to restore.
        if (ranks == null || ranks[ranks.length - 1] == null) {
            return;
        }

        int length = this.rankInputs.length;
        for (int i = 0; i < length; i++) {
            this.rankInputs[i].setText(ranks[i + 6]);
        }
    }

    private void showLayerGroup1() {
        this.layerHint.setText(super.getString(R.string.prompt_layer_rank_d, this.layerCount));
        layer0Group.setVisibility(View.GONE);
        layer1Group.setVisibility(View.VISIBLE);
    }

    private void showLayerGroup2() {
        layer1Group.setVisibility(View.GONE);
        layer2Group.setVisibility(View.VISIBLE);
    }

    private void showLayerGroup3() {
        // Unlike the earlier steps, group 2 stays visible next to the per-layer table.
        layer3Group.setVisibility(View.VISIBLE);
    }

    private void collectResult() {
        // Visibility records progress: each step hides the group before it, so the deepest visible
        // group shows how far the walk went, and every group up to it adds its checked item. For
        // example, with group 1 visible slots 0 to 3 are filled and the rest stay null.
        boolean showLayer0 = this.layer0Group.getVisibility() == View.VISIBLE;
        boolean showLayer1 = this.layer1Group.getVisibility() == View.VISIBLE;
        boolean showLayer2 = this.layer2Group.getVisibility() == View.VISIBLE;
        boolean showLayer3 = this.layer3Group.getVisibility() == View.VISIBLE;

        // Size is layerCount + 7: six slots for three value and label pairs, one per layer, and
        // one summary slot, so 6 layers give 13.
        String[] ranks = new String[this.layerCount + 6 + 1];

        if (showLayer0 || showLayer1 || showLayer2 || showLayer3) {
            // Takes the first checked item of the group; the same holds for groups 1 and 2 below.
            ImageCheck check = (ImageCheck) ImageCheck.getCheckedItems(this, R.id.ll_layer_0).get(0);
            ranks[0] = check.getValue();
            ranks[1] = check.getLabel();
        }

        if (showLayer1 || showLayer2 || showLayer3) {
            ImageCheck check = (ImageCheck) ImageCheck.getCheckedItems(this, R.id.ll_layer_1).get(0);
            ranks[2] = check.getValue();
            ranks[3] = check.getLabel();
        }

        if (showLayer2 || showLayer3) {
            ImageCheck check = (ImageCheck) ImageCheck.getCheckedItems(this, R.id.ll_layer_2).get(0);
            ranks[4] = check.getValue();
            ranks[5] = check.getLabel();
        }

        if (showLayer3) {
            // Builds a string such as "L1: a, L2: b, " and trims the last comma and space before
            // storing it in the final slot, which restoreSelections treats as the sign that
            // per-layer entries exist.
            String rankValue = "";
            for (int i = 0, length = this.rankInputs.length; i < length; i++) {
                ranks[i + 6] = this.rankInputs[i].getText().toString();
                rankValue += "L" + (i + 1) + ": " + ranks[i + 6] + ", ";
            }
            ranks[ranks.length - 1] = rankValue.substring(0, rankValue.length() - 2);
        }

        Intent intent = new Intent();
        intent.putExtra("ranks", ranks);
        super.setResult(RESULT_CODE_LAYER, intent);
        super.finish();
    }

}
