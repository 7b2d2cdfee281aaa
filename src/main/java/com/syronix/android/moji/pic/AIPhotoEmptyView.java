package com.syronix.android.moji.pic;

import android.content.Context;
import android.view.View;

import com.syronix.android.common.R;
import com.syronix.android.moji.model.EmptyView;

/**
 * Shown by the media viewer once its last item is deleted; a tap reports the empty action.
 */
public class AIPhotoEmptyView extends EmptyView {

    public interface EmptyActionListener {
        void onEmptyAction();
    }

    public AIPhotoEmptyView(Context context, final EmptyActionListener listener) {
        super(context);
        centerView.setText(R.string.gallery_empty);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmptyAction();
            }
        });
    }
}
