/*
 * Shows calendar entries as RecyclerView rows, keeping its own list that is filled once from the
 * constructor argument; the CalendarItem objects themselves are shared with the caller.
 * onBindViewHolder builds each row from one item: a title in the chosen language, an info line
 * with coloured parts, genre chips, a countdown to the end time, a rating, a cover image and a
 * summary. Expanded state is stored on each CalendarItem, not in the views. A row click flips that
 * flag and rebinds the row, so the summary switches between one line and full length. setLanguage
 * and changes made through getList only show after the caller notifies the adapter.
 */
package net.melvono.adm.adapter;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.melvono.adm.R;

import unnamed.ImageLoader;
import unnamed.CalendarItem;

public class RecyclerViewCalendarAdapter extends RecyclerView.Adapter <RecyclerViewCalendarAdapter.ViewHolder> {

    /**
     * Starts with room for 20 items. The one-argument constructor adds the caller's items, so
     * later adds or removes on the caller's list do not reach this list.
     */
    private final ArrayList<CalendarItem> mList = new ArrayList < CalendarItem > ( 20 );
    /**
     * Language code. "R", "E" and "J" pick an alternate title in onBindViewHolder. Any other
     * value, including the initial "D", keeps the default title.
     */
    private String mLanguage = "D";

    public RecyclerViewCalendarAdapter ( ) {
        // Stable ids let RecyclerView match rows to items through getItemId when the data set
        // changes.
        setHasStableIds ( true );
    }

    public RecyclerViewCalendarAdapter ( final ArrayList < CalendarItem > list ) {
        mList.addAll ( list );
        setHasStableIds ( true );
    }

    @Override
    public long getItemId ( final int position ) {
        if ( ( position >= 0 ) && ( position < mList.size ( ) ) ) {
            // A null id maps to -1, the same value as an out-of-range position, so several rows
            // with no id share one id.
            return mList.get ( position ).getId ( ) == null ? -1 : mList.get ( position ).getId ( ).longValue ( );
        }
        return -1;
    }

    @Override
    public ViewHolder onCreateViewHolder ( final ViewGroup parent , final int viewType ) {
        final View itemView = LayoutInflater.from ( parent.getContext ( ) ).inflate ( R.layout.recyclerview_calendar_row , parent , false );
        return new ViewHolder ( itemView );
    }

    @Override
    public void onBindViewHolder ( final ViewHolder holder , final int position ) {
        final CalendarItem calendarItem = mList.get ( position );
        // A language-specific title is used only when it is non-empty. For example, with mLanguage
        // "E" and an empty getTitleE the default getTitle is kept.
        String title = calendarItem.getTitle ( );
        if ( "R".equals ( mLanguage ) && ( calendarItem.getTitleR ( ) != null ) && ( calendarItem.getTitleR ( ).length ( ) > 0 ) ) {
            title = calendarItem.getTitleR ( );
        }
        else if ( "E".equals ( mLanguage ) && ( calendarItem.getTitleE ( ) != null ) && ( calendarItem.getTitleE ( ).length ( ) > 0 ) ) {
            title = calendarItem.getTitleE ( );
        }
        else if ( "J".equals ( mLanguage ) && ( calendarItem.getTitleJ ( ) != null ) && ( calendarItem.getTitleJ ( ).length ( ) > 0 ) ) {
            title = calendarItem.getTitleJ ( );
        }
        final SpannableStringBuilder ssbTitle = new SpannableStringBuilder ( );
        ssbTitle.append ( title );
        ssbTitle.append ( calendarItem.getSubtitle ( ) == null ? "" : " - " + calendarItem.getSubtitle ( ) );
        // The bold span covers only the title characters. With title "Foo" and subtitle "Bar" the
        // text is "Foo - Bar" and characters 0 to 3 are bold.
        ssbTitle.setSpan ( new StyleSpan ( Typeface.BOLD ) , 0 , title.length ( ) , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        holder.txtTitle.setText ( ssbTitle );
        final SpannableStringBuilder ssbInfo = new SpannableStringBuilder ( );
        ssbInfo.append ( calendarItem.getNetwork ( ) == null ? "" : calendarItem.getNetwork ( ) );
        if ( ( calendarItem.getExtra ( ) != null ) && ( calendarItem.getExtra ( ).length ( ) > 0 ) ) {
            // The start is taken before appending, so the blue span covers exactly " - " plus the
            // extra text. With network "TV1" and extra "new", the span runs from 3 to 9.
            final int startPos = ssbInfo.length ( );
            ssbInfo.append ( " - " ).append ( calendarItem.getExtra ( ) );
            ssbInfo.setSpan ( new ForegroundColorSpan ( 0xFF1080FB ) , startPos , ssbInfo.length ( ) , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        // The date is appended after the extra span. SPAN_EXCLUSIVE_EXCLUSIVE keeps text added at
        // a span's end from taking its colour, so the date stays uncoloured.
        ssbInfo.append ( ( calendarItem.getDate ( ) == null ) || ( calendarItem.getDate ( ).length ( ) == 0 ) ? "" : " on " + calendarItem.getDate ( ) );
        if ( ( calendarItem.getLabel ( ) != null ) && ( calendarItem.getLabel ( ).length ( ) > 0 ) ) {
            final int startPos = ssbInfo.length ( );
            ssbInfo.append ( " (" + calendarItem.getLabel ( ) + ")" );
            ssbInfo.setSpan ( new ForegroundColorSpan ( 0xFFA0A0A0 ) , startPos , ssbInfo.length ( ) , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        holder.txtInfo.setText ( ssbInfo );
        if ( ( calendarItem.getGenres ( ) != null ) && ! calendarItem.getGenres ( ).isEmpty ( ) ) {
            // A recycled holder still holds the chips of the row it showed before, so they are
            // cleared before new chips are added.
            holder.viewGenres.removeAllViews ( );
            // Dimensions are converted from dp to pixels for the current screen. For example, at
            // density 2.0 the 12dp corner radius becomes 24 px.
            final int strokeWidth = ( int ) TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP , 1 , holder.viewGenres.getContext ( ).getResources ( ).getDisplayMetrics ( ) );
            final int margin = ( int ) TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP , 2 , holder.viewGenres.getContext ( ).getResources ( ).getDisplayMetrics ( ) );
            final int cornerRadius = ( int ) TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP , 12 , holder.viewGenres.getContext ( ).getResources ( ).getDisplayMetrics ( ) );
            final int padding = ( int ) TypedValue.applyDimension ( TypedValue.COMPLEX_UNIT_DIP , 4 , holder.viewGenres.getContext ( ).getResources ( ).getDisplayMetrics ( ) );
            for ( final String value : calendarItem.getGenres ( ) ) {
                final GradientDrawable drawable = new GradientDrawable ( );
                drawable.setShape ( GradientDrawable.RECTANGLE );
                // Eight values give the x and y radius for each of the four corners.
                drawable.setCornerRadii ( new float[ ] { cornerRadius , cornerRadius , cornerRadius , cornerRadius , cornerRadius , cornerRadius , cornerRadius , cornerRadius } );
                drawable.setStroke ( strokeWidth , 0xFFA0A0A0 );
                final TextView textView = new TextView ( holder.viewGenres.getContext ( ) );
                textView.setText ( value );
                textView.setTextSize ( TypedValue.COMPLEX_UNIT_SP , 12 );
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams ( LinearLayout.LayoutParams.WRAP_CONTENT , LinearLayout.LayoutParams.WRAP_CONTENT );
                layoutParams.setMargins ( margin , margin , margin , margin );
                textView.setLayoutParams ( layoutParams );
                textView.setBackground ( drawable );
                // Horizontal padding is twice the vertical padding.
                textView.setPadding ( padding * 2 , padding , padding * 2 , padding );
                textView.setTextColor ( 0xFFA0A0A0 );
                holder.viewGenres.addView ( textView );
            }
        }
        else {
            holder.viewGenres.removeAllViews ( );
        }
        // The end time is compared in whole seconds since the epoch.
        final long currentTimeSeconds = System.currentTimeMillis ( ) / 1000;
        // The countdown is hidden when there is no end time or it has passed. At the exact end
        // second it shows "0d 00h 00m 00s".
        if ( ( calendarItem.getEndTime ( ) == null ) || ( currentTimeSeconds > calendarItem.getEndTime ( ) ) ) {
            holder.txtCountdown.setVisibility ( View.GONE );
        }
        else {
            holder.txtCountdown.setVisibility ( View.VISIBLE );
            final long seconds = calendarItem.getEndTime ( ) - currentTimeSeconds;
            // Worked example: 90061 seconds gives 1 day with 3661 left, then 1 hour with 61 left,
            // then 1 minute with 1 left, shown as "1d 01h 01m 01s". Days are not zero-padded.
            final long days = seconds / 86_400;
            final long remainingSecondsAfterDays = seconds - days * 86_400;
            final long hours = remainingSecondsAfterDays / 3_600;
            final long remainingSecondsAfterHours = remainingSecondsAfterDays - hours * 3_600;
            final long minutes = remainingSecondsAfterHours / 60;
            final long remainingSecondsAfterMinutes = remainingSecondsAfterHours - minutes * 60;
            final StringBuilder stringBuilder = new StringBuilder ( 20 );
            stringBuilder.append ( days ).append ( "d " ).append ( String.format ( "%02d" , hours ) ).append ( "h " ).append ( String.format ( "%02d" , minutes ) ).append ( "m " ).append ( String.format ( "%02d" , remainingSecondsAfterMinutes ) ).append ( "s" );
            holder.txtCountdown.setText ( stringBuilder.toString ( ) );
        }
        if ( ( calendarItem.getRating ( ) == null ) || ( calendarItem.getRating ( ).length ( ) == 0 ) ) {
            holder.txtRating.setVisibility ( View.GONE );
        }
        else {
            holder.txtRating.setVisibility ( View.VISIBLE );
            holder.txtRating.setText ( calendarItem.getRating ( ) );
        }
        // With no cover URL a recycled row's pending load is cancelled and its earlier cover
        // cleared.
        if ( calendarItem.getCoverUrl ( ) != null ) {
            ImageLoader.with ( holder.ivCover.getContext ( ) ).load ( calendarItem.getCoverUrl ( ) ).fit ( ).centerCrop ( ).into ( holder.ivCover );
        }
        else {
            ImageLoader.with ( holder.ivCover.getContext ( ) ).cancelRequest ( holder.ivCover );
            holder.ivCover.setImageDrawable ( null );
        }
        holder.txtSummary.setText ( calendarItem.getSummary ( ) );
        // collapsed rows show only the first line of the summary
        holder.txtSummary.setMaxLines ( calendarItem.isExpanded ( ) ? Integer.MAX_VALUE : 1 );
    }

    @Override
    public int getItemCount ( ) {
        // The list field is final and set at construction, so in practice this returns its size.
        return mList == null ? 0 : mList.size ( );
    }

    @Override
    public int getItemViewType ( final int position ) {
        // Positions outside the list report INVALID_TYPE. All others use the default type, so
        // every row uses the same layout.
        if ( ( position >= 0 ) && ( position < getItemCount ( ) ) ) {
            return super.getItemViewType ( position );
        }
        return RecyclerView.INVALID_TYPE;
    }

    /**
     * Returns the live list, not a copy. Callers that change it must call a notify method
     * themselves.
     */
    public ArrayList < CalendarItem > getList ( ) {
        return mList;
    }

    public void setLanguage ( final String language ) {
        // Rows already bound keep their old title until they are bound again.
        this.mLanguage = language;
    }

    /**
     * An inner (non-static) class, so the click listener can reach the adapter's list,
     * getItemCount and notifyItemChanged.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View viewContent;

        ImageView ivCover;

        TextView txtTitle;

        TextView txtInfo;

        TextView txtSummary;

        TextView txtCountdown;

        TextView txtRating;

        ViewGroup viewGenres;

        private View.OnClickListener onClickListener = new View.OnClickListener ( ) {
            @Override
            public void onClick ( final View view ) {
                // toggles the expanded state of the clicked row
                final int position = getLayoutPosition ( );
                // getLayoutPosition returns -1 when the holder is no longer laid out, and the
                // range check skips that case. notifyItemChanged rebinds the row, which applies
                // the new max-lines setting.
                if ( ( position >= 0 ) && ( position < getItemCount ( ) ) ) {
                    final CalendarItem item = mList.get ( position );
                    item.setExpanded ( ! item.isExpanded ( ) );
                    notifyItemChanged ( position );
                }
            }
        };

        public ViewHolder ( final View view ) {
            super ( view );
            viewContent = view.findViewById ( R.id.listRow );
            // Only the listRow view takes row clicks.
            viewContent.setOnClickListener ( onClickListener );
            ivCover = view.findViewById ( R.id.coverId );
            txtTitle = view.findViewById ( R.id.titleTextViewId );
            txtInfo = view.findViewById ( R.id.infoTextViewId );
            txtSummary = view.findViewById ( R.id.summaryTextViewId );
            txtCountdown = view.findViewById ( R.id.countdownTextViewId );
            txtRating = view.findViewById ( R.id.ratingTextViewId );
            viewGenres = view.findViewById ( R.id.genresViewId );
        }

    }

}
