/*
 * Base RecyclerView adapter that inflates one layout, getLayoutId(), for every view type and wraps
 * it in a RecyclerViewHolder; each bind goes through bindViewHolder, which sets a click handler
 * and then calls the subclass's onBindItem. Data is held by reference; setData swaps it without
 * refreshing, while setDataAndNotify and setSelected call notifyDataSetChanged.
 */
package com.syronix.android.moji.view.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecycleView Adapter的工具类
 *
 * @param <D> 数据类型
 */
public abstract class BaseRecyclerAdapter<D> extends RecyclerView.Adapter
{

    /**
     * 数据集
     */
    protected List<D> data;
    /**
     * 上下文
     */
    protected Context context;
    /**
     * 事件监听
     */
    private OnItemClickListener listener;
    /**
     * 选中的元素下标
     */
    protected int selectedPosition = -1;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int postion)
    {
        bindViewHolder((RecyclerViewHolder) viewHolder, postion);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int postion, List payloads)
    {
        // The raw payload list is cast unchecked; the typed overload below ignores payloads by
        // default and rebinds the whole item, and a subclass can override it for partial updates.
        onBindViewHolder((RecyclerViewHolder) viewHolder, postion, (List<Object>) payloads);
    }

    /**
     * Binds with the change payloads; the default binds the whole item.
     */
    public void onBindViewHolder(RecyclerViewHolder holder, int postion, List<Object> payloads)
    {
        bindViewHolder(holder, postion);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int postion)
    {
        // The second argument is the view type despite its name; every type gets the same
        // getLayoutId() layout.
        return createItemHolder(viewGroup, postion);
    }


    public BaseRecyclerAdapter(Context context, List<D> data)
    {
        this.context = context;
        this.data = data;
    }


    /**
     * 重新加载数据
     *
     * @param data 数据
     */
    public void setData(List<D> data)
    {

        this.data = data;
    }


    /**
     * 创建ViewHolder
     *
     * @param parent   父布局
     * @param viewType 视图类型
     * @return ViewHolder
     */
    public RecyclerViewHolder createItemHolder(ViewGroup parent, int viewType)
    {
        // Inflating with attachToRoot false takes layout params from the parent but leaves
        // attaching the row to RecyclerView.
        View view = LayoutInflater.from(context).inflate(getLayoutId(), parent, false);
        onViewCreated(view);
        return new RecyclerViewHolder(view);
    }


    public void bindViewHolder(final RecyclerViewHolder holder, int position)
    {
        // The position goes into the view's tag and is read back at click time, so a recycled row
        // reports the position from its latest bind; the listener field is also read at click
        // time, so setListener works after rows are bound.
        holder.getView().setTag(position);
        holder.getView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    int pos = (Integer) v.getTag();
                    listener.onItemClick(holder.getView(), pos);
                }
            }
        });

        onBindItem(holder, position);
    }


    @Override
    public int getItemCount()
    {
        return data == null ? 0 : data.size();
    }

    public OnItemClickListener getListener()
    {
        return listener;
    }

    public void setListener(OnItemClickListener listener)
    {
        this.listener = listener;
    }

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition)
    {
        this.selectedPosition = selectedPosition;
    }

    /**
     * indexOf matches by equals, so an item not in data sets -1, the value for no selection; a
     * null item keeps the old selection but still refreshes every row.
     */
    public void setSelected(D selectedItem)
    {
        if (selectedItem != null)
        {
            selectedPosition = this.data.indexOf(selectedItem);
        }
        notifyDataSetChanged();
    }

    /**
     * 重新加载数据并通知刷新界面
     *
     * @param data 数据
     */
    public void setDataAndNotify(List data)
    {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * 获取Layout的id值
     *
     * @return 布局文件id
     */
    public abstract int getLayoutId();


    /**
     * 視圖初始化完成回調方法
     *
     * @param view 创建的视图
     */
    public void onViewCreated(View view)
    {
        //default,do nothing,
    }

    /**
     * 绑定ViewHlder和数据源之间的关系
     *
     * @param holder   ViewHold
     * @param position 位置
     */
    public abstract void onBindItem(RecyclerViewHolder holder, int position);

    public interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }

}
