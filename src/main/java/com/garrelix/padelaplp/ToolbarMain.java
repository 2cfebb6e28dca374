/*
 * Builds a one-row navigation bar of five image buttons that each open an activity, and keeps
 * static handles to those buttons so focus can be moved between them. ToolBarViewMain is a
 * TableLayout whose constructor builds the row, gives the five images the ids 100 to 104, and
 * highlights one icon by comparing the Context's class string. Its click listeners start the
 * target activity with no transition animation. setup must then be called with the hosting
 * Activity once the bar is in that Activity's view tree, since it finds the images by those ids
 * and stores them in static fields. setnewFocus reads those fields and so only works after setup.
 */
package com.garrelix.padelaplp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.garrelix.PADELINDOORCENTER.R;

/**
 * Holds only static members: the Activity and image handles filled by setup, the focus helper, and
 * the nested toolbar view.
 */
public class ToolbarMain extends  Animation  {

    /**
     * These ids have the same values as the nested class's constants, but setup reads
     * ToolBarViewMain's copies, so changing only these would not change which views it finds.
     */
    public static final int club_Id = 100;
    public static final int apunto_Id = 101;
    public static final int ball_Id = 102;
    public static final int perfil_Id = 103;
    public static final int reservas_Id = 104;

    /**
     * Shared by every caller. Each setup call overwrites the Activity and all five image fields,
     * so they always point at the views of the most recent Activity passed in.
     */
    public static Activity currentActivity;
    public static ImageView ClubImage,ApuntoImage,BallImage,PerfilImage,ReservasImage;


    /**
     * Expects act to already hold an inflated ToolBarViewMain. findViewById searches the
     * Activity's current view hierarchy, so calling this before setContentView finds nothing.
     */
    public static void setup(Activity act) {


        currentActivity = act;

        // findViewById returns null when no view carries the id. A null field then makes the
        // matching setnewFocus case throw a NullPointerException.
        ClubImage=(ImageView)currentActivity.findViewById(ToolBarViewMain.club_Id);
        ApuntoImage=(ImageView)currentActivity.findViewById(ToolBarViewMain.apunto_Id);
        BallImage=(ImageView)currentActivity.findViewById(ToolBarViewMain.ball_Id);
        PerfilImage=(ImageView)currentActivity.findViewById(ToolBarViewMain.perfil_Id);
        ReservasImage=(ImageView)currentActivity.findViewById(ToolBarViewMain.reservas_Id);

    }

    /**
     * Meant to be placed in an XML layout, because its only constructor takes the (Context,
     * AttributeSet) pair that layout inflation passes. Every instance builds the same five cells,
     * and only the highlighted icon depends on the Context.
     */
    public static class ToolBarViewMain extends TableLayout {
        /**
         * Ids given to the five ImageViews. ToolbarMain.setup looks the images up by these values,
         * so two toolbars in one Activity would give findViewById two matches for each id.
         */
        public static final int club_Id =100;
        public static final int apunto_Id =101;
        public static final int ball_Id = 102;
        public static final int perfil_Id = 103;
        public static final int reservas_Id = 104;

        LinearLayout llclub, llapunto, llball, llreservas, llperfil;
        /**
         * One Intent field is shared by all five listeners and replaced on each click, so it only
         * ever holds the last Intent built.
         */
        Intent i;// set up intent you will send

        private ImageView img_club,img_apunto,img_ball,img_reservas,img_perfil;

        // intentionally does nothing
        public void setMenuNumber(int i) {

        }


        /**
         * Builds the whole row here, so the bar's look is fixed when the view is created. Later
         * changes to the Activity do not update the highlighted icon.
         */
        public ToolBarViewMain(final Context context, AttributeSet attrs) {
            super(context, attrs);

            // Class.toString() puts "class " before the fully qualified name. A ClubActivity
            // context gives "class com.garrelix.padelaplp.ClubActivity", which is why every
            // comparison below includes that prefix and the full package.
            String currrent_class_name=context.getClass().toString();


            // The single TableRow that becomes the bar. Its five cells become columns 0 to 4 of
            // this table.
            TableRow toolbar = new TableRow(context);
            toolbar.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            img_club = new ImageView(context);
            img_apunto = new ImageView(context);
            img_ball = new ImageView(context);
            img_reservas = new ImageView(context);
            img_perfil = new ImageView(context);

            img_club.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            img_apunto.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            img_ball.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            img_reservas.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            img_perfil.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            TextView dashboardTextView = new TextView(context);
            dashboardTextView.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            dashboardTextView.setText("Categories");
            dashboardTextView.setTextColor(Color.parseColor("#ffffff"));
            dashboardTextView.setTextSize(9);
            dashboardTextView.setPadding(0, 0, 0, 0);
            dashboardTextView.setGravity(Gravity.CENTER);

            TextView myhealthTextView = new TextView(context);
            myhealthTextView.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            myhealthTextView.setText("Locate");
            myhealthTextView.setTextColor(Color.parseColor("#ffffff"));
            myhealthTextView.setTextSize(9);
            myhealthTextView.setPadding(0, 0, 0, 0);
            myhealthTextView.setGravity(Gravity.CENTER);

            TextView newsTextView = new TextView(context);
            newsTextView.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            newsTextView.setText("My AVIP");
            newsTextView.setTextColor(Color.parseColor("#ffffff"));
            newsTextView.setTextSize(9);
            newsTextView.setPadding(0, 0, 0, 0);
            newsTextView.setGravity(Gravity.CENTER);

            TextView healthplannerTextView = new TextView(context);
            healthplannerTextView.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            healthplannerTextView.setText("Setting");
            healthplannerTextView.setTextColor(Color.parseColor("#ffffff"));
            healthplannerTextView.setTextSize(8);
            healthplannerTextView.setPadding(0, 1, 0, 0);
            healthplannerTextView.setGravity(Gravity.CENTER);

            TextView contactTextView = new TextView(context);
            contactTextView.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            contactTextView.setText("About Us");
            contactTextView.setTextColor(Color.parseColor("#ffffff"));
            contactTextView.setTextSize(9);
            contactTextView.setPadding(0, 0, 0, 0);
            contactTextView.setGravity(Gravity.CENTER);

            // The ids do not follow the column order. img_perfil gets 103 and img_reservas gets
            // 104, so ToolbarMain.setup stores img_perfil in PerfilImage and img_reservas in
            // ReservasImage.
            img_club.setId(club_Id);
            img_apunto.setId(apunto_Id);
            img_ball.setId(ball_Id);
            img_perfil.setId(perfil_Id);
            img_reservas.setId(reservas_Id);

            img_club.setPadding(0, 0, 0, 0);
            img_apunto.setPadding(0, 0, 0, 0);
            img_ball.setPadding(0, 0, 0, 0);
            img_perfil.setPadding(0, 0, 0, 0);
            img_reservas.setPadding(0, 0, 0, 0);

            // The LinearLayouts, not the ImageViews, are the clickable and focusable cells. Each
            // wraps one image, and gravity CENTER keeps the icon centred in the cell's stretched
            // width.
            llclub = new LinearLayout(context);
            llclub.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
            llclub.setOrientation(LinearLayout.VERTICAL);
            llclub.setGravity(Gravity.CENTER);
            // Only the cells are made focusable here; the ImageViews that setnewFocus targets keep
            // their default focusability.
            llclub.setFocusable(true);

            llapunto = new LinearLayout(context);
            llapunto.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
            llapunto.setOrientation(LinearLayout.VERTICAL);
            llapunto.setGravity(Gravity.CENTER);
            llapunto.setFocusable(true);

            llball = new LinearLayout(context);
            llball.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
            llball.setOrientation(LinearLayout.VERTICAL);
            llball.setGravity(Gravity.CENTER);
            llball.setFocusable(true);

            llreservas = new LinearLayout(context);
            llreservas.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
            llreservas.setOrientation(LinearLayout.VERTICAL);
            llreservas.setGravity(Gravity.CENTER);
            llreservas.setFocusable(true);

            llperfil = new LinearLayout(context);
            llperfil.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT));
            llperfil.setOrientation(LinearLayout.VERTICAL);
            llperfil.setGravity(Gravity.CENTER);
            llperfil.setFocusable(true);

            // Each image goes into its own cell. The cell order in the row is set later by the
            // toolbar.addView calls, not here.
            llclub.addView(img_club);
            llapunto.addView(img_apunto);
            llball.addView(img_ball);
            llreservas.addView(img_reservas);
            llperfil.addView(img_perfil);

            //set default background images for all the icons
            img_club.setBackgroundResource(R.drawable.icon_club);
            img_apunto.setBackgroundResource(R.drawable.icon_me_apunto);
            img_ball.setBackgroundResource(R.drawable.icon_ball);
            img_reservas.setBackgroundResource(R.drawable.icon_mis_reservas);
            img_perfil.setBackgroundResource(R.drawable.icon_mi_perfil);

            //based on current activity change the background images, so we can know where we are
            if (currrent_class_name.equals("class com.garrelix.accessvip.CategoriesActivity")) {
                // Only the first branch whose class string equals the current one runs. When no
                // branch matches, the defaults set just above stay, so the bar shows no
                // highlighted icon.
                img_club.setBackgroundResource(R.drawable.icon_club);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto);
                img_ball.setBackgroundResource(R.drawable.icon_ball);
                img_reservas.setBackgroundResource(R.drawable.icon_mis_reservas);
                img_perfil.setBackgroundResource(R.drawable.icon_mi_perfil);
            }
            else if (currrent_class_name.equals("class com.garrelix.padelaplp.ClubActivity")) {
                // Example: inside ClubActivity the club icon uses icon_club_selected and the other
                // four keep their plain icons.
                img_club.setBackgroundResource(R.drawable.icon_club_selected);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto);
                img_ball.setBackgroundResource(R.drawable.icon_ball);
                img_perfil.setBackgroundResource(R.drawable.icon_mi_perfil);
                img_reservas.setBackgroundResource(R.drawable.icon_mis_reservas);
            }

            else if (currrent_class_name.equals("class com.garrelix.padelaplp.Me_ApuntoActivity")) {
                // Me_ApuntoActivity highlights the second cell's icon.
                img_club.setBackgroundResource(R.drawable.icon_club);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto_selected);
                img_ball.setBackgroundResource(R.drawable.icon_ball);
                img_perfil.setBackgroundResource(R.drawable.icon_mi_perfil);
                img_reservas.setBackgroundResource(R.drawable.icon_mis_reservas);
            }
            else if (currrent_class_name.equals("class com.garrelix.padelaplp.ReservarActivity")) {
                img_club.setBackgroundResource(R.drawable.icon_club);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto);
                // ReservarActivity highlights the middle (ball) icon, and that cell's listener
                // also opens ReservarActivity.
                img_ball.setBackgroundResource(R.drawable.icon_ball_selected);
                img_perfil.setBackgroundResource(R.drawable.icon_mi_perfil);
                img_reservas.setBackgroundResource(R.drawable.icon_mis_reservas);
            }

            else if (currrent_class_name.equals("class com.garrelix.padelaplp.Mis_ReservasActivity")) {
                img_club.setBackgroundResource(R.drawable.icon_club);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto);
                img_ball.setBackgroundResource(R.drawable.icon_ball);
                img_perfil.setBackgroundResource(R.drawable.icon_mi_perfil);
                // Mis_ReservasActivity highlights the icon in the fourth column (img_reservas).
                img_reservas.setBackgroundResource(R.drawable.icon_mis_reservas_selected);
            }

            else if (currrent_class_name.equals("class com.garrelix.padelaplp.Mi_PerfilActivity")) {
                img_club.setBackgroundResource(R.drawable.icon_club);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto);
                img_ball.setBackgroundResource(R.drawable.icon_ball);
                img_reservas.setBackgroundResource(R.drawable.icon_mis_reservas);
                // Mi_PerfilActivity highlights the icon in the fifth column (img_perfil).
                img_perfil.setBackgroundResource(R.drawable.icon_mi_perfil_selected);
            }

            else if (currrent_class_name.equals("class com.garrelix.padelaplp.Como_MapView")) {
                // Como_MapView has no cell of its own, so it shows the club icon as selected.
                img_club.setBackgroundResource(R.drawable.icon_club_selected);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto);
                img_ball.setBackgroundResource(R.drawable.icon_ball);
                img_perfil.setBackgroundResource(R.drawable.icon_mi_perfil);
                img_reservas.setBackgroundResource(R.drawable.icon_mis_reservas);
            }

            else if (currrent_class_name.equals("class com.garrelix.padelaplp.PadelCalanderActivity")) {
                // PadelCalanderActivity has no cell of its own, so it shows the apunto icon as
                // selected.
                img_club.setBackgroundResource(R.drawable.icon_club);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto_selected);
                img_ball.setBackgroundResource(R.drawable.icon_ball);
                img_perfil.setBackgroundResource(R.drawable.icon_mi_perfil);
                img_reservas.setBackgroundResource(R.drawable.icon_mis_reservas);
            }

            else if (currrent_class_name.equals("class com.garrelix.accessvip.ChangeProfile")) {
                // For ChangeProfile the club icon is highlighted, and img_perfil and img_reservas
                // each get the other's default icon.
                img_club.setBackgroundResource(R.drawable.icon_club_selected);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto);
                img_ball.setBackgroundResource(R.drawable.icon_ball);
                img_perfil.setBackgroundResource(R.drawable.icon_mis_reservas);
                img_reservas.setBackgroundResource(R.drawable.icon_mi_perfil);
            }
            else if (currrent_class_name.equals("class com.garrelix.accessvip.ChangeProfile")) {
                img_club.setBackgroundResource(R.drawable.icon_club);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto);
                img_ball.setBackgroundResource(R.drawable.icon_ball);
                img_perfil.setBackgroundResource(R.drawable.icon_mis_reservas);
                img_reservas.setBackgroundResource(R.drawable.icon_mi_perfil);
            }

            else if (currrent_class_name.equals("class com.garrelix.accessvip.ChangeProfile")) {
                img_club.setBackgroundResource(R.drawable.icon_club);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto);
                img_ball.setBackgroundResource(R.drawable.icon_ball);
                img_perfil.setBackgroundResource(R.drawable.icon_mis_reservas);
                img_reservas.setBackgroundResource(R.drawable.icon_mi_perfil);
            }

            else if (currrent_class_name.equals("class com.garrelix.accessvip.ChangeProfile")) {
                img_club.setBackgroundResource(R.drawable.icon_club);
                img_apunto.setBackgroundResource(R.drawable.icon_me_apunto);
                img_ball.setBackgroundResource(R.drawable.icon_ball);
                img_perfil.setBackgroundResource(R.drawable.icon_mis_reservas);
                img_reservas.setBackgroundResource(R.drawable.icon_mi_perfil);
            }



            // The order added here fixes the columns from left to right: club (0), apunto (1),
            // ball (2), reservas (3), perfil (4). llreservas holds img_reservas and llperfil
            // holds img_perfil.
            toolbar.addView(llclub, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            toolbar.addView(llapunto, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            toolbar.addView(llball, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            toolbar.addView(llreservas, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            toolbar.addView(llperfil, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            // All five columns are stretchable, so extra width is shared among them and the cells
            // spread across the full row instead of packing to the left.
            setColumnStretchable(0, true);
            setColumnStretchable(1, true);
            setColumnStretchable(2, true);
            setColumnStretchable(3, true);
            setColumnStretchable(4, true);

            // The row is added last, after its cells and column settings are in place. It is this
            // table's only child.
            addView(toolbar, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

            // tool bar button 1

            llclub.setOnClickListener(new OnClickListener() {
                // Each listener captures the constructor's context, so clicks start activities
                // from the Context that created the bar.
                @Override
                public void onClick(View view) {
                    // setMenuNumber has an empty body, so the value passed here has no effect.
                    setMenuNumber(club_Id);
                    // A fresh Intent is built on each click and stored in the shared field i
                    // before use.
                    i=new Intent(context,ClubActivity.class);

                    // switch screens without a transition animation
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    // Works without FLAG_ACTIVITY_NEW_TASK because the context is expected to be
                    // an Activity. The Intent sets no flag to reuse an existing instance, so each
                    // tap starts a new ClubActivity, even from ClubActivity itself.
                    context.startActivity(i);
                }
            });

            // tool bar button 2
            llapunto.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // As in the first listener, the argument is ignored by setMenuNumber.
                    setMenuNumber(apunto_Id);

                    // Opens Me_ApuntoActivity, which the constructor's class check shows with the
                    // apunto icon selected.
                    i=new Intent(context, Me_ApuntoActivity.class);

                    // switch screens without a transition animation
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(i);

                }
            });

            // tool bar button 3
            llball.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setMenuNumber(ball_Id);
                    // ReservarActivity is the screen the constructor marks by selecting the ball
                    // icon.
                    i=new Intent(context, ReservarActivity.class);

                    // switch screens without a transition animation
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(i);

                }
            });

            // tool bar button 4
            llreservas.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The id passed does not matter, because setMenuNumber does nothing with it.
                    setMenuNumber(perfil_Id);
                    // The fourth column opens Mis_ReservasActivity, the screen for which the
                    // constructor selects img_reservas's icon.
                    i=new Intent(context,Mis_ReservasActivity.class);

                    // switch screens without a transition animation
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(i);



                }
            });

            // tool bar button 5
            llperfil.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // As with the other cells, setMenuNumber ignores this value.
                    setMenuNumber(reservas_Id);
                    // The fifth column opens Mi_PerfilActivity, the screen for which the
                    // constructor selects img_perfil's icon.
                    i=new Intent(context, Mi_PerfilActivity.class);

                    // switch screens without a transition animation
                    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    context.startActivity(i);


                }
            });


        }
    }

    /**
     * Moves focus to one of the images stored by setup. It needs setup to have run in the current
     * Activity, or the static fields are null or point at an older Activity's views.
     */
    public static void setnewFocus(int num) {


        // Any num outside 0 to 4 falls through every case and does nothing.
        switch (num) {
            case 0:
                ClubImage.requestFocus();
                break;
            case 1:
                ApuntoImage.requestFocus();
                break;
            case 2:
                BallImage.requestFocus();
                break;
            case 3:
                // num 3 focuses PerfilImage, which holds the view with id 103 (img_perfil), and
                // that view sits in the fifth column inside llperfil.
                PerfilImage.requestFocus();
                break;
            case 4:
                // num 4 focuses ReservasImage, which holds the view with id 104 (img_reservas),
                // and that view sits in the fourth column inside llreservas.
                ReservasImage.requestFocus();
                break;
        }
    }


}
