/*
 * Shows a fixed list of schedule rows in a RecyclerView, each row a horizontal layout of six text
 * columns. Callers toggle the three optional columns through updateColumnVisibility and move the
 * highlight through updateActiveIndex, and both trigger a full rebind. Each bind fills the texts,
 * picks column weights from the flags, hides disabled columns and colors the row as active, gray
 * or normal. Row height is set per created holder by splitting the parent's measured height by
 * displayRowCount.
 */
package com.mirario.tv

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ScheduleAdapter(
    private val scheduleList: List<ScheduleItem>,
    private val displayRowCount: Int // 当前列表需要同时显示的行数
) : RecyclerView.Adapter<ScheduleAdapter.ViewHolder>() {

    /**
     * Position of the highlighted row; -1 matches no position, so no row is highlighted until
     * updateActiveIndex sets one.
     */
    private var currentActiveIndex = -1
    /**
     * These three flags decide which optional columns are shown and which weight set
     * applyColumnLayout picks.
     */
    private var showRemark = false

    private var showCol5 = false

    private var showCol6 = false

    /**
     * Stores all three flags together and rebinds every row, since visibility and weights are
     * recomputed only in onBindViewHolder.
     */
    fun updateColumnVisibility(showRemarkColumn: Boolean, show5: Boolean, show6: Boolean) {
        this.showRemark = showRemarkColumn
        this.showCol5 = show5
        this.showCol6 = show6
        notifyDataSetChanged()
    }

    /**
     * Skips the rebind when the index is unchanged; any value outside the list, such as -1, clears
     * the highlight.
     */
    fun updateActiveIndex(newIndex: Int) {
        if (this.currentActiveIndex != newIndex) {
            this.currentActiveIndex = newIndex
            notifyDataSetChanged()
        }
    }

    /**
     * Looks up the row root and six column views once per inflated row; recycled holders reuse
     * these references.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootLayout: LinearLayout = view.findViewById(R.id.item_root_layout)
        val tvItem1: TextView = view.findViewById(R.id.tv_item_1)
        val tvItem2: TextView = view.findViewById(R.id.tv_item_2)
        val tvItem3: TextView = view.findViewById(R.id.tv_item_3)
        val tvItem4: TextView = view.findViewById(R.id.tv_item_4)
        val tvItem5: TextView = view.findViewById(R.id.tv_item_5)
        val tvItem6: TextView = view.findViewById(R.id.tv_item_6)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // With attachToRoot false the RecyclerView adds the row itself, while the view still gets
        // layout params from the parent.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_schedule, parent, false)

        // 动态行高：根据父容器可用总高度按显示行数平分
        val parentHeight = parent.measuredHeight
        // Before the parent is measured its height is 0 and the row keeps its XML height.
        // Otherwise, e.g. 1000 px over 6 rows gives 166 px each, leaving 4 px unused by integer
        // division; displayRowCount must be above zero.
        if (parentHeight > 0) {
            val cellHeight = parentHeight / displayRowCount
            val layoutParams = view.layoutParams
            layoutParams.height = cellHeight
            view.layoutParams = layoutParams
        }

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position stays below getItemCount, which is scheduleList.size, so the lookup is in
        // range.
        val item = scheduleList[position]

        // 填充文本内容
        holder.tvItem1.text = item.startTime
        holder.tvItem2.text = item.endTime
        holder.tvItem3.text = item.groupName
        holder.tvItem4.text = item.remarks
        holder.tvItem5.text = item.col5
        holder.tvItem6.text = item.col6

        // 应用各列宽度权重
        applyColumnLayout(holder)

        // 控制列的可见性
        holder.tvItem4.visibility = if (showRemark) View.VISIBLE else View.GONE
        holder.tvItem5.visibility = if (showCol5) View.VISIBLE else View.GONE
        holder.tvItem6.visibility = if (showCol6) View.VISIBLE else View.GONE

        // 设置背景和字体色彩
        if (position == currentActiveIndex) {
            holder.rootLayout.setBackgroundColor(Color.parseColor("#8B0000")) // 当前高亮行：深红底
            setRowTextColor(holder, "#FFFFFF", "#FFFFE0")
        } else if (item.isGray) {
            holder.rootLayout.setBackgroundColor(Color.parseColor("#222222")) // 置灰行：暗黑底
            setRowTextColor(holder, "#666666", "#666666")
        } else {
            holder.rootLayout.setBackgroundColor(Color.parseColor("#222222")) // 常规行：暗黑底
            setRowTextColor(holder, "#EEEEEE", "#00FF00") // 编组名称：亮绿色
        }
    }

    /**
     * 处理 6 个子列的动态布局比例
     * 逻辑：根据备注列、列 5、列 6 的显示开关选择一组权重，各组权重之和均为 100，确保宽度填满。
     * 列含义：
     * 第一列：开始时间
     * 第二列：截止时间
     * 第三列：编组名称
     * 第四列：备注（根据 showRemark 动态显示）
     * 第五列：列 5（根据 showCol5 动态显示）
     * 第六列：列 6（根据 showCol6 动态显示）
     */
    private fun applyColumnLayout(holder: ViewHolder) {
        // 1. 各列权重
        val w1: Float; val w2: Float; val w3: Float; val w4: Float; val w5: Float; val w6: Float

        // 2. 根据备注 & 列 5 & 列 6 的开关分配权重
        when {
            // Branches are tried in order, so the three-flag case must precede the pairs and the
            // pairs the single flags. Every set sums to 100, e.g. remark plus col5:
            // 15+15+44+14+12.
            showRemark && showCol5 && showCol6 -> {
                // 全开模式：时间+名称+备注+列5+列6
                w1 = 15.0f; w2 = 15.0f; w3 = 36.0f; w4 = 14.0f; w5 = 10.0f; w6 = 10.0f
            }
            showRemark && showCol5 -> {
                // 开启备注 + 列 5
                w1 = 15.0f; w2 = 15.0f; w3 = 44.0f; w4 = 14.0f; w5 = 12.0f; w6 = 0.0f
            }
            showRemark && showCol6 -> {
                // 开启备注 + 列 6
                w1 = 15.0f; w2 = 15.0f; w3 = 44.0f; w4 = 14.0f; w5 = 0.0f; w6 = 12.0f
            }
            showCol5 && showCol6 -> {
                // 开启列 5 + 列 6
                w1 = 15.0f; w2 = 15.0f; w3 = 46.0f; w4 = 0.0f; w5 = 12.0f; w6 = 12.0f
            }
            showRemark -> {
                // 仅开启备注
                w1 = 15.0f; w2 = 15.0f; w3 = 50.0f; w4 = 20.0f; w5 = 0.0f; w6 = 0.0f
            }
            showCol5 -> {
                // 仅开启列 5
                w1 = 15.0f; w2 = 15.0f; w3 = 55.0f; w4 = 0.0f; w5 = 15.0f; w6 = 0.0f
            }
            showCol6 -> {
                // 仅开启列 6
                w1 = 15.0f; w2 = 15.0f; w3 = 55.0f; w4 = 0.0f; w5 = 0.0f; w6 = 15.0f
            }
            else -> {
                // 仅显示时间与编组名称
                w1 = 15.0f; w2 = 15.0f; w3 = 70.0f; w4 = 0.0f; w5 = 0.0f; w6 = 0.0f
            }
        }

        // 辅助小工具：宽度置 0，按权重分配列宽
        fun applyWeight(textView: TextView, weightValue: Float) {
            // The cast assumes each column sits directly in a LinearLayout; width 0 lets the
            // weight alone set the column's width.
            val params = textView.layoutParams as LinearLayout.LayoutParams
            params.width = 0
            params.weight = weightValue
            textView.layoutParams = params
        }

        // 3. 依次下发到 6 个 TextView 上
        applyWeight(holder.tvItem1, w1)
        applyWeight(holder.tvItem2, w2)
        applyWeight(holder.tvItem3, w3)
        applyWeight(holder.tvItem4, w4)
        applyWeight(holder.tvItem5, w5)
        applyWeight(holder.tvItem6, w6)
    }

    /**
     * Only the third column, the group name, gets groupColor; all other columns share
     * defaultColor.
     */
    private fun setRowTextColor(holder: ViewHolder, defaultColor: String, groupColor: String) {
        val defColorInt = Color.parseColor(defaultColor)
        val groupColorInt = Color.parseColor(groupColor)
        holder.tvItem1.setTextColor(defColorInt)
        holder.tvItem2.setTextColor(defColorInt)
        holder.tvItem3.setTextColor(groupColorInt)
        holder.tvItem4.setTextColor(defColorInt)
        holder.tvItem5.setTextColor(defColorInt)
        holder.tvItem6.setTextColor(defColorInt)
    }

    override fun getItemCount(): Int = scheduleList.size
}
