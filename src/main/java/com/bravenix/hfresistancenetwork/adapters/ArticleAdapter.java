/*
 * Binds a list of articles into RecyclerView cards that show a title, a thumbnail, a localized
 * date and a 24-hour time. The constructor fixes the date locale once from HomefrontApi.
 * onCreateViewHolder inflates a card and sizes its image to the screen's shorter side, and
 * onBindViewHolder fills the card from the article at that position. Card taps go through the
 * holder to the OnItemClickListener last set, together with the holder's current position.
 */
package com.bravenix.hfresistancenetwork.adapters;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.api.Article;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder>{

    /**
     * Default only: the constructor replaces it with the locale HomefrontApi reports, so every
     * bound date uses that locale.
     */
    Locale locale = Locale.ENGLISH;
    Activity context;

    List<Article> articles;

    /**
     * Width is the screen's shorter side minus the left padding dimension counted on both sides,
     * and height comes from the ratio. For example, a shorter side of 1080 and padding of 40 give
     * width 1000, and a ratio of 1.777777778 then gives height (int)(1000 / 1.777777778) = 562.
     * Because the shorter side is used, the size does not change between portrait and landscape.
     * The view's layout params must be RelativeLayout ones or the cast throws.
     */
    void resizeImageView(ImageView v, float aspectRatio) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        DisplayMetrics d = v.getContext().getResources().getDisplayMetrics();
        int w = Math.min(d.heightPixels, d.widthPixels) - v.getResources().getDimensionPixelSize(R.dimen.events_padding_left) * 2;
        int h = (int)(w / aspectRatio);

        lp.width = w;
        lp.height = h;
        v.setLayoutParams(lp);
        v.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public ArticleAdapter(Activity activity, List<Article> articles){
        this.context = activity;
        this.articles = articles;
        locale = HomefrontApi.getInstance(context).getDateFormatLocale();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public ArticleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.article_view, viewGroup, false);
        ArticleViewHolder pvh = new ArticleViewHolder(v);
        return pvh;
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {


        // Holders are recycled, so the margin is set on every bind. Only the last item gets the
        // extra bottom margin, and the reset to zero keeps a reused holder from carrying that
        // margin to another row.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)holder.view.getLayoutParams();
        if(position == getItemCount() -1)
        {
            int bottom = context.getResources().getDimensionPixelSize(R.dimen.touch_icon_padding);
            params.bottomMargin = bottom;
        }
        else
            params.bottomMargin = 0;


        holder.view.setLayoutParams(params);

        holder.ArticleTitle.setText(articles.get(position).getTitle());

        // The date is read as epoch milliseconds and shown in the device's current time zone. It
        // prints as weekday, day, month name and year in the chosen locale, after a
        // backslash-space prefix.
        TimeZone tz = Calendar.getInstance().getTimeZone();
        SimpleDateFormat sf = new SimpleDateFormat("EEEE d MMMM yyyy", locale);
        sf.setTimeZone(tz);
        long utcTime = articles.get(position).getDate();
        holder.ArticleDate.setText("\\ " + sf.format(utcTime));
        // Backslash and space are not pattern letters, so they print as they are, ahead of the
        // hour and minute, for example "\ 1430".
        sf = new SimpleDateFormat("\\ HHmm", locale);
        holder.ArticleTime.setText(sf.format(utcTime));


        // A failure while building or starting the image request is only printed; the card's other
        // fields are already set.
        try {
            RequestCreator rc =  Picasso
                    .with(context)
                    .load(articles.get(position).getThumbnail())
                    .placeholder(R.drawable.dachievements_defaultimage_gfx_img);
            rc.into(holder.ArticlePhoto);
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Typefaces are applied again on every bind, each taken from FontFactory.
        holder.ArticleTitle.setTypeface(FontFactory.get(context).getHomefrontFont());
        holder.ArticleDate.setTypeface(FontFactory.get(context).getHomefrontFont());
        holder.ArticleTime.setTypeface(FontFactory.get(context).getHomefrontFont());

    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    /**
     * Null until SetOnItemClickListener is called, and taps before then are ignored.
     */
    private ArticleAdapter.OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        public void onItemClick(View view , int position);
    }

    public void  SetOnItemClickListener(final ArticleAdapter.OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    /**
     * Looks up the card's views once, and listens for taps on the CardView rather than on the
     * whole item view.
     */
    public class ArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        CardView cv;
        TextView ArticleTitle;
        ImageView ArticlePhoto;
        TextView ArticleDate;
        TextView ArticleTime;
        View view;

        ArticleViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            cv = (CardView)itemView.findViewById(R.id.cv);
            ArticleTitle = (TextView)itemView.findViewById(R.id.tv_article_title);
            ArticlePhoto = (ImageView)itemView.findViewById(R.id.iv_article_img);
            // Sized once at creation rather than on each bind, because the size depends only on
            // the screen.
            resizeImageView(ArticlePhoto, 1.777777778f);
            ArticleDate = (TextView)itemView.findViewById(R.id.tv_article_date);
            ArticleTime = (TextView)itemView.findViewById(R.id.tv_article_time);
            cv.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // Hands over the tapped card view and the holder's position at the moment of the tap.
            if(mItemClickListener != null)
            {

                mItemClickListener.onItemClick(v, getPosition());
            }
        }

    }
}
