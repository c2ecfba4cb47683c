/*
 * Shows the user's earned awards as two-sided cards that flip when tapped. The front holds the
 * image, name and earned date, and the back repeats them along with the description. Every entry
 * passed in is shown with no filtering, and the date on each card is when the award was earned. A
 * Boolean per position records the visible face, so recycled holders reopen on that face without
 * animation. Images load through Picasso, after a background fetch when the award has no image
 * yet.
 */
package com.bravenix.hfresistancenetwork.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bravenix.hfresistancenetwork.R;
import com.bravenix.hfresistancenetwork.animation.AnimationFactory;
import com.bravenix.hfresistancenetwork.api.HFTRAward;
import com.bravenix.hfresistancenetwork.api.HFTRAwardLocalization;
import com.bravenix.hfresistancenetwork.api.HomefrontApi;
import com.bravenix.hfresistancenetwork.font.FontFactory;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MyAchievementsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * Entry i records whether the card at position i shows its back face.
     */
    private List<Boolean> arrRotated = new ArrayList<Boolean>();
    Locale locale = Locale.ENGLISH;

    /**
     * The list is kept by reference, and the flag list is sized from it once, here. The list must
     * not grow afterwards, because a position beyond the original size has no flag to read during
     * binding.
     */
    public MyAchievementsAdapter(Context context, List<HFTRAwardLocalization> awards) {
        super();
        this.earnedAwards = awards;
        this.context = context;

        for (int i=0; i < awards.size(); i++) {
            arrRotated.add(false);
        }
        locale = HomefrontApi.getInstance(context).getDateFormatLocale();
    }

    /**
     * Width is the screen's shorter side minus the padding on both sides, and height is nine
     * sixteenths of that in integer math: a shorter side of 1080 with padding of 40 gives width
     * 1000 and height 9000 / 16 = 562. FIT_XY stretches the image to fill exactly that box.
     */
    void resizeImageView(ImageView v) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
        DisplayMetrics d = v.getContext().getResources().getDisplayMetrics();
        int w = Math.min(d.heightPixels, d.widthPixels) - v.getResources().getDimensionPixelSize(R.dimen.events_padding_left) * 2;
        int h = w * 9 / 16;

        lp.width = w;
        lp.height = h;
        v.setLayoutParams(lp);
        v.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_award, parent, false);
        // The parent's context is passed to the holder, which uses it to look up typefaces.
        ViewHolder vh = new ViewHolder(parent.getContext(), v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewholder, final int position) {

        final ViewHolder holder = (ViewHolder)viewholder;
        // Positions index earnedAwards directly, in the order given.
        final HFTRAwardLocalization awardLocalization = earnedAwards.get(position);


        final HFTRAward award = awardLocalization.getAward();





        // Only the first card gets the top margin. The reset to zero on every other bind keeps a
        // recycled holder that was once first from carrying that margin down the list.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)holder.view.getLayoutParams();
        if(position == 0)
        {
            int top = context.getResources().getDimensionPixelSize(R.dimen.touch_icon_padding);
            params.topMargin = top;
        }
        else
            params.topMargin = 0;


        holder.view.setLayoutParams(params);




        // Both faces get the same name and date, so either side reads the same after a flip.
        holder.txtTitle1.setText(awardLocalization.getName());
        holder.txtTitle2.setText(awardLocalization.getName());

        Calendar cal = Calendar.getInstance();
        int currentDay = cal.get(Calendar.DAY_OF_YEAR);
        cal.setTimeInMillis(award.getDateActivated().getTime());
        int day = cal.get(Calendar.DAY_OF_YEAR);
        cal.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat sf = new SimpleDateFormat("EEEE d MMMM yyyy", locale);
        // Formats the earned date from the localization, not the award's activation date, as
        // weekday, day, month name and year in the HomefrontApi locale. It is then prefixed with a
        // backslash, a space and the "earned" string.
        String unlockedDate = sf.format(awardLocalization.getAwardEarnedDate());

        unlockedDate = "\\ "+context.getResources().getString(R.string.earned)+" "+unlockedDate;

        holder.awardDate1.setText(unlockedDate);
        holder.awardDate2.setText(unlockedDate);

        // When the award has an image, its URL is loaded into both faces through two separate
        // requests, each with the default image as placeholder.
        if(award.hasImage())
        {
            ParseFile imageFile = award.getImage();
            Picasso.with(context).load(imageFile.getUrl()).placeholder(R.drawable.dachievements_defaultimage_gfx_img).into(holder.imgThumb1);
            Picasso.with(context).load(imageFile.getUrl()).placeholder(R.drawable.dachievements_defaultimage_gfx_img).into(holder.imgThumb2);
        }
        else
        {
            // A load still pending for the award this card showed before must not land here.
            Picasso.with(context).cancelRequest(holder.imgThumb1);
            Picasso.with(context).cancelRequest(holder.imgThumb2);
            holder.imgThumb1.setImageResource(R.drawable.dachievements_defaultimage_gfx_img);
            holder.imgThumb2.setImageResource(R.drawable.dachievements_defaultimage_gfx_img);
            // The callback loads the image only if the fetch succeeded and the holder is still
            // laid out at the position bound here. A card recycled to another award before the
            // fetch ends therefore keeps its new content. The image is read from the award
            // captured at bind time, and any failure while loading is printed.
            award.fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if(e == null && holder.getLayoutPosition() == position) {
                        try {
                            Picasso.with(context).load(award.getImage().getUrl()).placeholder(R.drawable.dachievements_defaultimage_gfx_img).into(holder.imgThumb1);
                            Picasso.with(context).load(award.getImage().getUrl()).placeholder(R.drawable.dachievements_defaultimage_gfx_img).into(holder.imgThumb2);
                        }
                        catch(Throwable t) {
                            t.printStackTrace();
                        }

                    }
                }
            });
        }

        holder.txtDescription2.setText(awardLocalization.getDescription());

        // Animations are cleared before the face is chosen, so restoring a recycled card's stored
        // side swaps it instantly instead of playing a flip.
        holder.viewFlipper.setInAnimation(null);
        holder.viewFlipper.setOutAnimation(null);

        if (arrRotated.get(position)) {
            holder.viewFlipper.setDisplayedChild(1);
        } else {
            holder.viewFlipper.setDisplayedChild(0);
        }

        //no animation for the side shown first
        holder.viewFlipper.setAnimateFirstView(false);

        // The listener captures this bind's position. A tap toggles that position's flag, then
        // flips right-to-left back to the front or left-to-right to the back.
        holder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (arrRotated.get(position)) {
                    arrRotated.set(position,false);
                    AnimationFactory.flipTransition(holder.viewFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT);
                } else {
                    arrRotated.set(position,true);
                    AnimationFactory.flipTransition(holder.viewFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Adds one for every entry in earnedAwards, so the count equals the list's size.
        int nCount = 0;
        Date currentDate = new Date();
        for(HFTRAwardLocalization awardLocalization : earnedAwards) {
                nCount++;

        }
        return nCount;
    }

    private List<HFTRAwardLocalization> earnedAwards;
    private Context context;

    /**
     * Looks up both faces once and applies the Homefront font to their titles and dates; the
     * description keeps the font from the layout.
     */
    public class ViewHolder  extends RecyclerView.ViewHolder {
        public View view;
        public ViewFlipper viewFlipper;
        public ImageView imgThumb1;
        public TextView txtTitle1;
        public TextView awardDate1;
        public ImageView imgThumb2;
        public TextView txtTitle2;
        public TextView awardDate2;
        public TextView txtDescription2;


        public ViewHolder(Context context, View itemView) {
            super(itemView);
            view = itemView;
            viewFlipper = (ViewFlipper) itemView.findViewById(R.id.viewFlipper);

            imgThumb1 = (ImageView) itemView
                    .findViewById(R.id.imgThumb1);
            // Each image is resized once here rather than per bind, because its size depends only
            // on the screen.
            resizeImageView(imgThumb1);

            txtTitle1 = (TextView) itemView
                    .findViewById(R.id.txtTitle1);
            txtTitle1.setTypeface(FontFactory.get(context).getHomefrontFont());

            awardDate1  = (TextView)itemView.findViewById(R.id.award_date1);
            awardDate1.setTypeface(FontFactory.get(context).getHomefrontFont());

            imgThumb2 = (ImageView) itemView
                    .findViewById(R.id.imgThumb2);
            resizeImageView(imgThumb2);

            txtTitle2 = (TextView) itemView
                    .findViewById(R.id.txtTitle2);
            txtTitle2.setTypeface(FontFactory.get(context).getHomefrontFont());

            awardDate2  = (TextView)itemView.findViewById(R.id.award_date2);
            awardDate2.setTypeface(FontFactory.get(context).getHomefrontFont());

            txtDescription2 = (TextView) itemView
                    .findViewById(R.id.txtDescription2);







        }
    }
}
