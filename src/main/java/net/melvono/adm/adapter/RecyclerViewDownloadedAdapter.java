/*
 * Lists downloaded files as RecyclerView rows from a list the caller owns and passes in without
 * copying. Each row shows the file name, a cached thumbnail or a folder/file icon, an optional
 * counter, and for regular files the size, resolution and duration. When no cached thumbnail
 * exists, GenerateThumbService is asked to make one, and the default icon shows until the row is
 * bound again. Row clicks go to the OnItemClickListener with the position and item. Delete clicks
 * go to one shared OnActionClickListener, which reads the position stored in the tag at bind time
 * and passes it to Downloads.Callback.
 */
package net.melvono.adm.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.melvono.adm.R;
import net.melvono.adm.service.GenerateThumbService;

import unnamed.SizeFormats;
import unnamed.ThumbnailCache;
import unnamed.DownloadedItem;
import unnamed.Downloads;
import unnamed.OnItemClickListener;

public class RecyclerViewDownloadedAdapter extends RecyclerView.Adapter <RecyclerViewDownloadedAdapter.ViewHolder> {

    /**
     * Held by reference, so the caller's changes show here but need a notify call to redraw.
     */
    private final ArrayList < DownloadedItem > mList;

    private final OnItemClickListener mOnRecyclerViewItemClickListener;

    final private View.OnClickListener onActionDeleteClickListener;

    public RecyclerViewDownloadedAdapter ( final ArrayList < DownloadedItem > list , final OnItemClickListener onItemClickListener , final Downloads.Callback callback ) {
        this.mList = list;
        this.mOnRecyclerViewItemClickListener = onItemClickListener;
        // One listener instance serves the delete group of every row. It tells positions apart by
        // the view tag and always passes action code 8.
        this.onActionDeleteClickListener = new OnActionClickListener ( callback , 8 );
    }

    @Override
    public int getItemViewType ( final int position ) {
        if ( ( position >= 0 ) && ( position < getItemCount ( ) ) ) {
            // An entry named ".." reports INVALID_TYPE. onCreateViewHolder ignores the view type,
            // so it still gets the normal row layout.
            if ( "..".equals ( mList.get ( position ).getFile ( ).getName ( ) ) ) {
                return RecyclerView.INVALID_TYPE;
            }
            return 0;
        }
        return RecyclerView.INVALID_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder ( final ViewGroup parent , final int viewType ) {
        final View itemView = LayoutInflater.from ( parent.getContext ( ) ).inflate ( R.layout.recyclerview_downloaded_row , parent , false );
        return new ViewHolder ( itemView );
    }

    @Override
    public void onBindViewHolder ( final ViewHolder holder , final int position ) {
        final DownloadedItem item = mList.get ( position );
        // The position is stored on every bind, so a recycled holder's delete group carries its
        // current position for OnActionClickListener.
        holder.groupDelete.setTag ( position );
        holder.txtTitle.setText ( item.getFile ( ).getName ( ) );
        Bitmap thumb = null;
        if ( ! item.getFile ( ).getName ( ).equals ( ".." ) ) {
            final File thumbFile = ThumbnailCache.getThumbFile ( holder.ivThumb.getContext ( ) , item.getFile ( ) );
            if ( thumbFile.exists ( ) ) {
                final BitmapFactory.Options options = new BitmapFactory.Options ( );
                // RGB_565 uses 2 bytes per pixel instead of 4, halving the memory for each decoded
                // thumbnail.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                try {
                    thumb = BitmapFactory.decodeFile ( thumbFile.getAbsolutePath ( ) , options );
                }
                catch ( final OutOfMemoryError e ) {
                    // the default icon is shown instead
                }
            }
            else {
                // no cached thumbnail yet: have the service generate one
                final Context context = holder.ivThumb.getContext ( );
                final Intent intent = new Intent ( context , GenerateThumbService.class );
                // The service receives the file's absolute path under this extra key.
                intent.putExtra ( "INTENT_GENERATE_THUMB" , item.getFile ( ).getAbsolutePath ( ) );
                try {
                    context.startService ( intent );
                }
                catch ( final Exception e ) {
                    // the default icon is shown instead
                }
            }
        }
        // With no counter the view is hidden and its text cleared.
        holder.txtCounter.setVisibility ( item.getCounter ( ) == null ? View.GONE : View.VISIBLE );
        holder.txtCounter.setText ( item.getCounter ( ) == null ? null : item.getCounter ( ).toString ( ) );
        // the previous thumbnail bitmap is recycled once it has been replaced
        Drawable drawable = null;
        // The "bitmap" tag marks that the ImageView holds a decoded thumbnail rather than an icon
        // resource. Only in that case is the old drawable taken for recycling.
        if ( "bitmap".equals ( holder.ivThumb.getTag ( ) ) ) {
            drawable = holder.ivThumb.getDrawable ( );
        }
        if ( thumb != null ) {
            holder.ivThumb.setImageBitmap ( thumb );
            holder.ivThumb.setTag ( "bitmap" );
        }
        else {
            final boolean isDir = item.getFile ( ).isDirectory ( ) || item.getFile ( ).getName ( ).equals ( ".." );
            holder.ivThumb.setImageResource ( isDir ? R.drawable.ic_video_folder : R.drawable.ic_video_file );
            holder.ivThumb.setTag ( null );
        }
        // Recycling happens only after the new image is set, so the view never draws a recycled
        // bitmap.
        if ( ( drawable != null ) && ( drawable instanceof BitmapDrawable ) ) {
            ( ( BitmapDrawable ) drawable ).getBitmap ( ).recycle ( );
        }
        // Directories, ".." and anything that is not a regular file show empty size, resolution
        // and duration.
        if ( item.getFile ( ).getName ( ).equals ( ".." ) || ! item.getFile ( ).isFile ( ) ) {
            holder.txtSize.setText ( "" );
            holder.txtResolution.setText ( "" );
            holder.txtDuration.setText ( "" );
        }
        else {
            // Worked example: 1536 bytes becomes 1.5 and uses KILOBYTE. 5,242,880 bytes becomes
            // 5120 KB, which is at least 1024, so MEGABYTE formats 5.0.
            double fileSize = item.getFile ( ).length ( );
            String formatted;
            if ( fileSize < 1024 ) {
                formatted = SizeFormats.BYTE.format ( fileSize );
            }
            else {
                fileSize /= 1024;
                if ( fileSize < 1024 ) {
                    formatted = SizeFormats.KILOBYTE.format ( fileSize );
                }
                else {
                    formatted = SizeFormats.MEGABYTE.format ( fileSize / 1024 );
                }
            }
            holder.txtSize.setText ( formatted );
            holder.txtResolution.setText ( item.getResolution ( ) == null ? "" : item.getResolution ( ) );
            holder.txtDuration.setText ( item.getDuration ( ) == null ? "" : item.getDuration ( ) );
        }
    }

    @Override
    public int getItemCount ( ) {
        return mList == null ? 0 : mList.size ( );
    }

    public ArrayList < DownloadedItem > getList ( ) {
        return mList;
    }

    static class OnActionClickListener implements View.OnClickListener {

        private final Downloads.Callback mDownloadedOnItemClickClassBack;

        private final int mAction;

        public OnActionClickListener ( final Downloads.Callback action , final int actionType ) {
            this.mDownloadedOnItemClickClassBack = action;
            this.mAction = actionType;
        }

        @Override
        public void onClick ( final View view ) {
            // Views without an Integer tag are ignored, so a click before any bind does nothing.
            if ( view.getTag ( ) instanceof Integer ) {
                mDownloadedOnItemClickClassBack.onAction ( ( Integer ) view.getTag ( ) , mAction );
            }
        }

    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivThumb;

        TextView txtTitle;

        TextView txtCounter;

        TextView txtSize;

        TextView txtResolution;

        TextView txtDuration;

        View groupDelete;

        private View.OnClickListener onClickListener = new View.OnClickListener ( ) {
            @Override
            public void onClick ( final View view ) {
                if ( mOnRecyclerViewItemClickListener != null ) {
                    // getLayoutPosition is -1 for a holder no longer laid out, and the range check
                    // drops such clicks.
                    final int position = getLayoutPosition ( );
                    if ( ( position >= 0 ) && ( position < mList.size ( ) ) ) {
                        mOnRecyclerViewItemClickListener.onItemClick ( position , mList.get ( position ) );
                    }
                }
            }
        };

        public ViewHolder ( final View view ) {
            super ( view );
            ivThumb = view.findViewById ( R.id.thumbImageViewId );
            txtTitle = view.findViewById ( R.id.titleTextViewId );
            txtCounter = view.findViewById ( R.id.counterTextViewId );
            txtSize = view.findViewById ( R.id.videoSizeTextVideId );
            txtResolution = view.findViewById ( R.id.videoResolutionTextVideId );
            txtDuration = view.findViewById ( R.id.videoDurationTextVideId );
            groupDelete = view.findViewById ( R.id.deleteGroupId );
            // Content clicks and delete clicks go to separate listeners, so tapping the delete
            // group does not also open the item.
            view.findViewById ( R.id.listRowContent ).setOnClickListener ( onClickListener );
            groupDelete.setOnClickListener ( RecyclerViewDownloadedAdapter.this.onActionDeleteClickListener );
        }

    }

}
