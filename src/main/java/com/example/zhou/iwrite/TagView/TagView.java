package com.example.zhou.iwrite.TagView;

// The tag-click callbacks of a tag (API of co.lujun's androidtagview).
public class TagView {
    public interface OnTagClickListener {
        void onTagClick(int position, String text);
        void onTagLongClick(int position, String text);
        void onSelectedTagDrag(int position, String text);
        void onTagCrossClick(int position);
    }
}
