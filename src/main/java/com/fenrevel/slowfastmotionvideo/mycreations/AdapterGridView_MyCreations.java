/*
 * Builds each grid cell for one saved video path: file name and size read from disk, a Glide
 * thumbnail, and delete, play and share buttons. Thumbnails are square, half the screen's shorter
 * side, computed once in the constructor. The buttons call static members of ActivityMyCreations,
 * so listeners are attached only when the context is that activity. Sharing resolves the file path
 * to a MediaStore content URI before building the send intent.
 */
package com.fenrevel.slowfastmotionvideo.mycreations;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenrevel.slowfastmotionvideo.AppFlags;
import com.fenrevel.slowfastmotionvideo.R;

import java.io.File;
import java.util.ArrayList;

public class AdapterGridView_MyCreations extends ArrayAdapter<MyCreationsMediaModel> {

    // variables
    ArrayList<MyCreationsMediaModel> listOfSong;
    /**
     * Must be an Activity, since getDimension casts it to reach the window manager.
     */
    Context con;
    LayoutInflater inflator;
    /**
     * Shorter screen side in pixels, e.g. 1080 on a 1080x1920 display, which makes each thumbnail
     * 540x540.
     */
    int dimension;
    String shareFileName;

    public AdapterGridView_MyCreations(Context c, int resId, ArrayList<MyCreationsMediaModel> array) {
        super(c, resId, array);
        this.listOfSong = array;
        this.con = c;
        inflator = LayoutInflater.from(con);
        dimension = getDimension();
    }

    public View getView(final int position, View view, ViewGroup parent) {
        System.gc();
        ViewHolder mViewHolder;
        View rowView;

        // A recycled view is reused only if it is a LinearLayout carrying a ViewHolder tag;
        // anything else gets a fresh inflated row.
        if (view == null || !(view instanceof LinearLayout)) {
            rowView = inflator.inflate(R.layout.adapter_gridview_my_creations, parent, false);
            mViewHolder = new ViewHolder();

            mViewHolder.videoName = (TextView) rowView.findViewById(R.id.videoName);
            mViewHolder.videoSize = (TextView) rowView.findViewById(R.id.videoSize);
            mViewHolder.iv = (ImageView) rowView.findViewById(R.id.imageView1);
            mViewHolder.iv.getLayoutParams().width = dimension / 2;
            mViewHolder.iv.getLayoutParams().height = dimension / 2;

            mViewHolder.imgDelete = (Button) rowView.findViewById(R.id.delete_img);
            mViewHolder.imgShare = (Button) rowView.findViewById(R.id.share_img);
            mViewHolder.imgPlay = (Button) rowView.findViewById(R.id.play_img);

            rowView.setTag(mViewHolder);
        } else {
            if (view.getTag() != null) {
                rowView = view;
                mViewHolder = (ViewHolder) view.getTag();
            } else {
                rowView = inflator.inflate(R.layout.adapter_gridview_my_creations, parent,
                        false);
                mViewHolder = new ViewHolder();

                mViewHolder.videoName = (TextView) rowView.findViewById(R.id.videoName);
                mViewHolder.videoSize = (TextView) rowView.findViewById(R.id.videoSize);
                mViewHolder.iv = (ImageView) rowView.findViewById(R.id.imageView1);
                mViewHolder.iv.getLayoutParams().width = dimension / 2;
                mViewHolder.iv.getLayoutParams().height = dimension / 2;

                mViewHolder.imgDelete = (Button) rowView.findViewById(R.id.delete_img);
                mViewHolder.imgShare = (Button) rowView.findViewById(R.id.share_img);
                mViewHolder.imgPlay = (Button) rowView.findViewById(R.id.play_img);

                rowView.setTag(mViewHolder);
            }
        }

        // If any step throws, the size reads "0 byte" and the name keeps whatever text the row
        // already had.
        try {
            File file = new File(listOfSong.get(position).url);
            mViewHolder.videoSize.setText(new AppFlags().setBytes(file.length()));
            mViewHolder.videoName.setText(file.getName());
        } catch (Exception e) {
            mViewHolder.videoSize.setText("0 byte");
        }

        // The placeholder shows while the frame loads and stays if loading fails.
        Glide.with(con)
                .load(listOfSong.get(position).url) // can be file path, url or whatever
                .placeholder(R.drawable.backgroundvideo)
                .error(R.drawable.backgroundvideo)
                .into(mViewHolder.iv);

        // The click handlers capture position, so each one acts on the item this row showed when
        // it was bound.
        if (listOfSong.size() > 0 && con instanceof ActivityMyCreations) {
            mViewHolder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityMyCreations.deleteVideo(listOfSong.get(position).url);
                }
            });
            mViewHolder.imgPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String path = listOfSong.get(position).url;
                    // setDataAndType replaces the parsed URI with a file URI and sets the video
                    // type.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(path));
                    intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
                    ActivityMyCreations.activityContext.startActivity(intent);
                }
            });
            mViewHolder.imgShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored on the adapter because shareVideo's posted runnable reads it later,
                    // not at click time.
                    shareFileName = listOfSong.get(position).url;
                    shareVideo();
                }
            });
        }
        System.gc();
        return rowView;
    }

    /**
     * Looks up the MediaStore _id of the row whose DATA matches filePath and returns the external
     * video URI with that id appended, or null when no row matches.
     */
    public static String getVideoContentUriFromFilePath(Context context, String filePath) {

        ContentResolver contentResolver = context.getContentResolver();
        Uri mediaUri = MediaStore.Video.Media.getContentUri("external");
        String[] projection = { "_id" };

        String selection = MediaStore.Video.Media.DATA + " LIKE ?";
        String selectionArgs[] = { filePath };

        Cursor cursor = contentResolver.query(mediaUri, projection, selection, selectionArgs, null);
        // -1 marks that the query returned no row.
        long id = cursor.moveToFirst() ? cursor.getLong(cursor.getColumnIndex(projection[0])) : -1;
        cursor.close();

        if (id != -1) {
            Uri videoUri = Uri.parse(mediaUri.toString() + "/" + id);
            return videoUri.toString();
        } else {
            return null;
        }
    }

    public void shareVideo() {
        Handler mHandler = new Handler();

        // Posted to a handler on the calling thread, so it runs after the click returns and uses
        // shareFileName as it is then.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any exception, including a failed lookup or no app accepting the intent, is
                // caught and nothing is shown.
                try {
                    String videoContentUriFromFilePath = getVideoContentUriFromFilePath(ActivityMyCreations.activityContext, shareFileName);
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "ReplaceMusic");
                    shareIntent.setType("video/mp4");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(videoContentUriFromFilePath));
                    try {
                        ActivityMyCreations.activityContext.startActivity(Intent.createChooser(shareIntent, "Upload video via:"));
                    } catch (ActivityNotFoundException ex) {
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private int getDimension() {
        Display display = ((Activity) con).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Uses the smaller dimension so the thumbnail size is the same in portrait and landscape.
        return (width <= height) ? width : height;
    }

    public int convertToDp(int value) {
        Resources r = con.getResources();
        // Scales by display density and rounds half up, e.g. 4 at density 2.0 gives 8.5, truncated
        // to 8.
        return (int) (value * r.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Caches one row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        TextView videoSize, videoName;
        ImageView iv;
        Button imgDelete, imgShare, imgPlay;
    }
}
