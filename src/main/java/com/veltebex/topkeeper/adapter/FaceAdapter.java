/*
 * Shows face photos in a RecyclerView, each with a delete button that appears only once the face
 * has an image path. The adapter keeps its own copy of the face list: replaceFaces swaps in new
 * contents, setFaceImagePath updates one entry, and both redraw the list. Taps on a photo or its
 * delete button report the position to an OnFaceActionListener. When an aspect ratio has been set,
 * each bound photo's height is derived from its layout width.
 */
package com.veltebex.topkeeper.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltebex.topkeeper.R;
import com.veltebex.topkeeper.bean.FaceBean;
import com.veltebex.topkeeper.utils.FaceImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FaceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Owned by the adapter; replaceFaces copies the caller's entries into it instead of keeping
     * the caller's list.
     */
    private List<FaceBean> faces = new ArrayList<>();
    private Context context;
    OnFaceActionListener listener;
    /**
     * Height-to-width factor for the photos; -1 means none is set, and the layout's own size is
     * kept.
     */
    private double ratio = -1;

    public void replaceFaces(List<FaceBean> faces){
        // An empty list is ignored, so the current faces stay on screen.
        if(faces.isEmpty()){
        }else {
            this.faces.clear();
            this.faces.addAll(faces);
            notifyDataSetChanged();
        }
    }

    /**
     * index must be an existing position in faces.
     */
    public void setFaceImagePath(String imageUrl,int index){
        faces.get(index).imagePath = imageUrl;
        notifyDataSetChanged();
    }

    public List<FaceBean> getFaces(){
        return faces;
    }

    public enum ITEM_TYPE{
        ITEM_TYPE_IMAGE,
        ITEM_TYPE_TIP
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is captured here and later used to load images in onBindViewHolder.
        context = parent.getContext();
        FaceViewHolder holder = new FaceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_face, parent, false));
        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderBase, final int position) {
        if (holderBase instanceof FaceViewHolder) {
            FaceViewHolder holder = (FaceViewHolder) holderBase;
            // A face with no image path gets no delete button.
            holder.deleteButton.setVisibility(faces.get(position).imagePath==null?View.GONE:View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onFaceDelete(position);
                    }
                }
            });
            FaceImageLoader.loadFaceImage(context,faces.get(position),holder.faceImage);
            holder.faceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onFaceClick(position);
                    }
                }
            });
            // Example: a layout width of 200 px and a ratio of 1.5 give a height of 300 px.
            if(ratio!=-1) {
                ViewGroup.LayoutParams params = holder.faceImage.getLayoutParams();
                params.height = (int) (params.width*ratio);
                holder.faceImage.setLayoutParams(params);
            }

        } else if(holderBase instanceof TipViewHolder){
            TipViewHolder holder = (TipViewHolder) holderBase;
            holder.tipText.setText("五个角度的人脸照片才能上传成功，点击查看帮助");
            Spannable spannable = new SpannableString(holder.tipText.getText());
            // The color covers characters 20 and 21, the last two of the tip text.
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#38B0DE")),20,22, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tipText.setText(spannable);
            holder.tipText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onTipClick();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return faces.size();
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clearing the ratio here means a later attachment uses the layout's own photo size until
        // setAspectRatio is called again.
        ratio = -1;

    }

    static class FaceViewHolder extends RecyclerView.ViewHolder {
        ImageView faceImage,deleteButton;

        public FaceViewHolder(View itemView) {
            super(itemView);
            faceImage = (ImageView) itemView.findViewById(R.id.iv_face);
            deleteButton = (ImageView) itemView.findViewById(R.id.iv_face_delete);
        }
    }

    static class TipViewHolder extends RecyclerView.ViewHolder {
        TextView tipText;

        /**
         * Constructs a new View Holder instance.
         *
         */
        protected TipViewHolder() {
            super(null);
        }
    }

    public void setListener(OnFaceActionListener listener) {
        this.listener = listener;
    }

    public interface OnFaceActionListener{
        void onTipClick();
        void onFaceClick(int position);
        void onFaceDelete(int position);
    }

    /**
     * Stores the ratio and rebinds every item, so all visible photos get the new height.
     */
    public void setAspectRatio(double ratio){
        this.ratio = ratio;
        notifyDataSetChanged();
    }
}
