/*
 * Draws horizontal ruled lines across a TextView, like lined paper. onDraw paints the lines first
 * and then lets the TextView draw its text over them, so the lines never cover the glyphs.
 */
package com.prilabex.once.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class LineTextview extends TextView {

    private Paint linePaint;

    public LineTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();// 创建一个画笔
        linePaint.setColor(context.getResources().getColor(android.R.color.black));
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // 重写 专门绘制横线
        int count = getLineCount();// 获取到当前TextView的行数
        int top = getHeight();// 获取到当前TextView的高度
        int lineheight = getLineHeight();// 获取到当前TextView的行高
        // 如果有padding，那么top需要补上paddding值，获取padding需要调用getCompoundPaddingTop()
        int count1 = top / lineheight + 1;
        if (count < count1) {// 保证最少要绘制到最后一行
            count = count1;
        }
        int getCompoundPaddingTop = getCompoundPaddingTop();// 获取到textview顶部的 padding
        top = getCompoundPaddingTop;
        int left = 0;
        int right = getRight();
        for (int i = 1; i < count; i++) {
            top += lineheight;
            // Each line sits 30 pixels above the bottom of its text line, starting one line height
            // below the top compound padding.
            canvas.drawLine(left, top - 30, right, top - 30, linePaint);
            canvas.save();
        }
        setPadding(10,10,10,10);
        super.onDraw(canvas);// 不放在首行绘制横线，防止被文字遮挡
        canvas.restore();
    }
}
