/*
 * Parses an XML preference resource into categories of items and shows each category as one list
 * row, leaving row layouts to subclasses: getItemView for a category with items and getTitleView
 * for one without. Parsing runs in the constructor or in parserXml and fills mPreference, which
 * every adapter query reads. A subclass binds rows through updateViewHolder, which reads text and
 * check state from OnItemUpdateListener. Clicks reach onClick through a ViewHolder tag and, unless
 * OnItemClickListener consumes them, start the item's target activity; checkbox changes are
 * forwarded with the item's id.
 */
package com.qihoo.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class PreferenceAdapter extends BaseAdapter implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Serves both as the XML attribute name holding the from resource id and as the Intent extra
	 * key under which onClick passes that id.
	 */
	public static final String FROM = "from";

	public static interface OnItemClickListener {

		/**
		 * 获取选中的状态
		 * 
		 * @param buttonView
		 *            状态改变的按钮
		 * @param id
		 *            Preference的id
		 * @param ischecked
		 *            是否选中
		 */
		void onCompoundButtonCheckedChanged(CompoundButton buttonView, int id, boolean ischecked);

		/**
		 * adapter的监听函数，点击某Item后会自动执行此函数
		 * <p>
		 * 自定义Preference界面时使用
		 * 
		 * @param v
		 *            view
		 * @param id
		 *            view的id
		 * @return 为true时，不自动跳转到指定的activity
		 */
		boolean onItemClick(View v, int id);
	}

	public static interface OnItemUpdateListener {
		/**
		 * Asked with the item id each time updateViewHolder binds a checkbox item; the answer sets
		 * the checkbox state.
		 */
		boolean compoundButtonIsChecked(int id);

		/**
		 * 要在Preference的使用的TextView上设置相应的字符串
		 * 
		 * @param targetTextView
		 *            Preference的使用的TextView
		 * @param id
		 *            view的id
		 * @return 为true时不改变view的文本,否则会用XML文件中定义的文本
		 */
		boolean onSetText(TextView targetTextView, int id);
	}

	/**
	 * Shared between binding and clicks: onClick expects an instance of this as the clicked view's
	 * tag and reads the item that updateViewHolder stored in it.
	 */
	public static class ViewHolder {
		public TextView mTitleTextView;
		public TextView mSummaryTextView;
		public CheckBox mSwitch;
		public PreferenceItem item;
	}

	public class PreferenceCategory {

		public ArrayList<PreferenceItem> mCategory = new ArrayList<PreferenceItem>();
		public int titleResId;

		/**
		 * Reads only the title attribute; a category with a nonzero title resource receives no
		 * items from doParserXml and so renders as a title row.
		 */
		public void Parser(XmlResourceParser parser) {
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String Attrname = parser.getAttributeName(i);
				if ("title".equals(Attrname)) {
					this.titleResId = parser.getAttributeResourceValue(i, 0);
				}
			}
		}

		public void add(PreferenceItem item) {
			if (mCategory != null && item != null) {
				mCategory.add(item);
			}
		}

		public boolean contains(PreferenceItem object) {
			if (mCategory != null && object != null) {
				return mCategory.contains(object);
			}
			return false;
		}

		public PreferenceItem get(int row) {
			if (getCount() > row && row >= 0 && mCategory != null) {
				return mCategory.get(row);
			}
			return null;
		}

		public int getCount() {
			if (mCategory != null) {
				return mCategory.size();
			}
			return 0;
		}

		public void remove(PreferenceItem object) {
			if (mCategory != null && object != null) {
				mCategory.remove(object);
			}
		}
	}

	public class PreferenceItem {
		public int id = 0;
		public int fromId = 0;
		public int iconResId = 0;
		public int titleResId = 0;
		public int summaryResId = 0;
		public Class<?> targetClass = null;
		public boolean showNext = false;
		public boolean showCheck = false;
		public boolean titleItem = false;

		/**
		 * Resource attributes that are not resource references read as 0. A non-numeric id makes
		 * Integer.parseInt throw NumberFormatException, which the constructors do not catch. An
		 * unknown targetClass is only printed and stays null, so clicking that item starts
		 * nothing. showNext is true only for the text true in any case, and showCheck and
		 * titleItem come from the tag name rather than from attributes.
		 */
		void Parser(XmlResourceParser parser) {
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String Attrname = parser.getAttributeName(i);

				if ("id".equals(Attrname)) {
					this.id = Integer.parseInt(parser.getAttributeValue(i));
				} else if ("title".equals(Attrname)) {
					this.titleResId = parser.getAttributeResourceValue(i, 0);
				} else if ("summary".equals(Attrname)) {
					this.summaryResId = parser.getAttributeResourceValue(i, 0);
				} else if ("icon".equals(Attrname)) {
					this.iconResId = parser.getAttributeResourceValue(i, 0);
				} else if (FROM.equals(Attrname)) {
					this.fromId = parser.getAttributeResourceValue(i, 0);
				} else if ("targetClass".equals(Attrname)) {
					String mStrClass = parser.getAttributeValue(i);
					if (mStrClass != null) {
						try {
							targetClass = Class.forName(mStrClass);
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						}
					}
				} else if ("showNext".equals(Attrname)) {
					showNext = Boolean.parseBoolean(parser.getAttributeValue(i));
				}
			}
		}
	}

	private ArrayList<PreferenceCategory> mPreference;
	protected OnItemClickListener mItemClickListener;
	protected OnItemUpdateListener mItemUpdateListener;
	/**
	 * When set through setDebug, click and check events are logged at error level.
	 */
	private boolean DEBUG = false;

	public PreferenceAdapter(Resources resources, int preferenceId) {
		parserXml(resources, preferenceId);
	}

	/**
	 * Closes the given parser when done, even after a parse error, so callers cannot reuse it;
	 * errors are only printed, and categories completed before the error stay in place.
	 */
	public PreferenceAdapter(XmlResourceParser parser) {
		try {
			doParserXml(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
	}

	private void doParserXml(XmlResourceParser parser) throws IOException, XmlPullParserException {
		int event;
		PreferenceCategory pc = null;
		PreferenceItem mItem = null;

		// mPreference is created only on a START_DOCUMENT event, so parsing must begin at the
		// start of the document.
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				mPreference = new ArrayList<PreferenceAdapter.PreferenceCategory>();
				break;

			case XmlPullParser.START_TAG:
				String type = parser.getName();
				if ("PreferenceCategory".equals(type)) {
					pc = new PreferenceCategory();
					pc.Parser(parser);
				} else if ("CheckBoxPreference".equals(type)) {
					mItem = new PreferenceItem();
					mItem.showCheck = true;
				} else if ("Preference".equals(type)) {
					mItem = new PreferenceItem();
				} else if ("TitlePreference".equals(type)) {
					mItem = new PreferenceItem();
					mItem.titleItem = true;
				}

				// mItem stays set from an item's start tag to its end tag, so attributes of any
				// tag nested inside an item are parsed into that item too; a category start tag
				// normally finds mItem already cleared by the previous item's end tag.
				if (mItem != null) {
					mItem.Parser(parser);
				}

				break;
			case XmlPullParser.END_TAG:
				type = parser.getName();
				if ("PreferenceCategory".equals(type)) {
					mPreference.add(pc);
					pc = null;
				} else if ("CheckBoxPreference".equals(type) || "Preference".equals(type)
						|| "TitlePreference".equals(type)) {
					// Items are kept only in categories without a title resource, and pc must be
					// non-null, so item tags need to sit inside a PreferenceCategory.
					if (pc.titleResId == 0) {
						pc.add(mItem);
					}
					mItem = null;
				}
				break;
			}

			event = parser.next();
		}
	}

	@Override
	public int getCount() {
		if (mPreference == null) {
			return 0;
		}
		return mPreference.size();
	}

	@Override
	public Object getItem(int position) {
		if (mPreference != null && mPreference.size() > position) {
			return mPreference.get(position);
		}

		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected abstract View getItemView(View convertView, ViewGroup parent, PreferenceCategory pc, int count);

	@Override
	public int getItemViewType(int position) {
		// The view type is the category's item count, so categories with equal counts share
		// recycled views: counts 0, 3 and 2 give types 0, 3 and 2, and getViewTypeCount returns 4.
		PreferenceCategory pc = (PreferenceCategory) getItem(position);
		if (pc != null) {
			return pc.getCount();
		}
		return 0;
	}

	protected abstract Drawable getShowNextIconDrawable(Context context);

	protected abstract View getTitleView(View convertView, ViewGroup parent, PreferenceCategory pc);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PreferenceCategory pc = (PreferenceCategory) getItem(position);

		View view = null;
		int count = getItemViewType(position);
		if (count > 0) {
			view = getItemView(convertView, parent, pc, count);
		} else {
			view = getTitleView(convertView, parent, pc);
		}

		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Declared view types must exceed any value getItemViewType returns, here a category's
		// item count, and must be at least 1.
		int max = 0;
		for (int i = 0; i < getCount(); i++) {
			max = Math.max(max, getItemViewType(i));
		}
		return max + 1;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only switches bound by updateViewHolder carry a PreferenceItem tag; switches with a null
		// tag are ignored.
		Object obj = buttonView.getTag();
		if (obj != null && obj instanceof PreferenceItem) {
			PreferenceItem item = (PreferenceItem) obj;
			onCompoundButtonCheckedChanged(buttonView, item.id, isChecked);
		}
	}

	@Override
	public final void onClick(View v) {
		if (v == null) {
			return;
		}

		Object obj = v.getTag();
		if (obj != null && obj instanceof ViewHolder) {
			ViewHolder holder = (ViewHolder) obj;
			if (holder.item != null) {
				// A listener returning true stops the launch; with no listener, onItemClick
				// returns false and the target activity starts. The from extra is added only for a
				// positive resource id.
				if (!onItemClick(v, holder.item.id)) {
					if (holder.item.targetClass != null) {
						Intent intent = new Intent(v.getContext(), holder.item.targetClass);
						if (holder.item.fromId > 0) {
							intent.putExtra(FROM, holder.item.fromId);
						}
						v.getContext().startActivity(intent);
					}
				}
			}
		}
	}

	protected void onCompoundButtonCheckedChanged(CompoundButton buttonView, int id, boolean ischecked) {
		if (mItemClickListener != null) {
			mItemClickListener.onCompoundButtonCheckedChanged(buttonView, id, ischecked);
		}

		if (DEBUG) {
			Log.e(getClass().getSimpleName(), "Button id = " + "" + id + " status = " + "" + ischecked);
		}
	}

	protected boolean onItemClick(View v, int id) {
		if (DEBUG) {
			Log.e(getClass().getSimpleName(), "onItemClick View = " + v + " itemId = " + "" + id);
		}

		if (mItemClickListener != null) {
			return mItemClickListener.onItemClick(v, id);
		} else {
			return false;
		}
	}

	protected void onSetSummaryText(ViewHolder holder, PreferenceItem item) {
		if (item.summaryResId > 0) {
			boolean tag = false;
			if (mItemUpdateListener != null) {
				// The listener receives the summary resource id, not the item id, and returning
				// true keeps whatever text it set.
				tag = mItemUpdateListener.onSetText(holder.mSummaryTextView, item.summaryResId);
			} else {
				tag = false;
			}

			if (!tag) {
				holder.mSummaryTextView.setText(item.summaryResId);
			}
		} else {
			// Clears the text so that a recycled view does not keep the previous item's summary.
			holder.mSummaryTextView.setText(null);
		}
	}

	public void parserXml(Resources resources, int preferenceId) {
		XmlResourceParser parser = resources.getXml(preferenceId);
		try {
			doParserXml(parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			parser.close();
		}
	}

	public void setDebug(boolean debug) {
		DEBUG = debug;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mItemClickListener = listener;
	}

	public void setOnItemUpdateListener(OnItemUpdateListener listener) {
		this.mItemUpdateListener = listener;
	}

	protected void updateViewHolder(ViewHolder holder, PreferenceItem item) {
		holder.mTitleTextView.setText(item.titleResId);

		if (item.showNext) {
			// setCompoundDrawables draws with the drawable's existing bounds, so the subclass must
			// return a drawable whose bounds are already set; the icon below gets bounds from its
			// minimum size for the same reason.
			Drawable drawable = getShowNextIconDrawable(holder.mSummaryTextView.getContext());
			holder.mSummaryTextView.setCompoundDrawables(null, null, drawable, null);
		} else {
			holder.mSummaryTextView.setCompoundDrawables(null, null, null, null);
		}

		onSetSummaryText(holder, item);

		// Loads the icon through the application context's resources; an icon id of 0 leaves the
		// title without a left drawable.
		Resources resources = holder.mSummaryTextView.getContext().getApplicationContext().getResources();

		Drawable drawable = null;
		if (item.iconResId > 0) {
			drawable = resources.getDrawable(item.iconResId);
		}

		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		}
		holder.mTitleTextView.setCompoundDrawables(drawable, null, null, null);

		if (item.showCheck) {
			holder.mSwitch.setVisibility(View.VISIBLE);
			// The tag is set before setChecked, so a recycled view that fires onCheckedChanged
			// during setChecked reports this item with its own stored state.
			holder.mSwitch.setOnCheckedChangeListener(this);
			boolean checked = false;
			if (mItemUpdateListener != null) {
				checked = mItemUpdateListener.compoundButtonIsChecked(item.id);
			}
			holder.mSwitch.setTag(item);
			holder.mSwitch.setChecked(checked);
		} else {
			// INVISIBLE keeps the switch's space in the row, and the null tag makes
			// onCheckedChanged ignore it.
			holder.mSwitch.setVisibility(View.INVISIBLE);
			holder.mSwitch.setTag(null);
		}

		// Stored last so that onClick, which reads holder.item, acts on the item just bound.
		holder.item = item;
	}
}
