/*
 * Shows a child's profile header and six section tiles, each of which opens a detail screen for
 * that child. onCreate reads the Child from the "CHILD" extra, fills the name, class and toolbar
 * title, and loads the profile image with Picasso; onClick then forwards that same Child under the
 * same "CHILD" key to the chosen activity, which is how AgendaActivity and the other section
 * screens receive it.
 */
package com.telsavex.jinan.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telsavex.jinan.R;
import com.telsavex.jinan.models.Child;
import com.loopj.android.http.AsyncHttpClient;
import com.squareup.picasso.Picasso;

public class ChildActivity extends AppCompatActivity implements View.OnClickListener {

    private Child myChild;
    private ProgressBar progress;
    private View view;
    private AsyncHttpClient client;

    /**
     * Tappable tiles whose view ids are matched in onClick to choose the target screen.
     */
    private LinearLayout agenda, evaluation, remarks, reportCard, absences, skills;
    private ImageView profilePic, coverPhoto;
    private TextView name, grade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_child);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        agenda = (LinearLayout) findViewById(R.id.agenda);
        evaluation = (LinearLayout) findViewById(R.id.evaluation);
        remarks = (LinearLayout) findViewById(R.id.remarks);
        reportCard = (LinearLayout) findViewById(R.id.report_card);
        absences = (LinearLayout) findViewById(R.id.absences);
        skills = (LinearLayout) findViewById(R.id.skills);

        profilePic = (ImageView) findViewById(R.id.profile_pic);
        coverPhoto = (ImageView) findViewById(R.id.image);
        name = (TextView) findViewById(R.id.name);
        grade = (TextView) findViewById(R.id.grade);

        agenda.setOnClickListener(this);
        evaluation.setOnClickListener(this);
        remarks.setOnClickListener(this);
        reportCard.setOnClickListener(this);
        absences.setOnClickListener(this);
        skills.setOnClickListener(this);

        myChild = getIntent().getParcelableExtra("CHILD");

        // Without the extra the header keeps its layout defaults, and each tile still launches its
        // screen, passing a null "CHILD" extra.
        if (myChild != null) {
            name.setText(myChild.getDisplayName());
            grade.setText(myChild.getClasse());
            getSupportActionBar().setTitle(myChild.getDisplayName());
            // Picasso loads the child's image value asynchronously, so profilePic fills in after
            // onCreate returns.
            Picasso.with(this).load(myChild.getImage()).into(profilePic);
        }

        progress = (ProgressBar) findViewById(R.id.progressBar);
        view = findViewById(R.id.view);

        // The spinner and overlay are hidden from the start because this screen issues no request
        // of its own.
        progress.setVisibility(View.GONE);
        view.setVisibility(View.GONE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_child, menu);
        return true;
    }

    /**
     * The toolbar's up arrow acts like the back button and returns to the previous screen; every
     * other item gets the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Each branch builds an explicit intent for one section and attaches the same parcelled Child;
     * a view id not listed here does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.agenda:
            {
                Intent intent = new Intent(this, AgendaActivity.class);
                intent.putExtra("CHILD", myChild);
                startActivity(intent);
                break;
            }
            case R.id.evaluation:
            {
                Intent intent = new Intent(this, EvaluationActivity.class);
                intent.putExtra("CHILD", myChild);
                startActivity(intent);
                break;
            }
            case R.id.remarks:
            {
                Intent intent = new Intent(this, RemarksActivity.class);
                intent.putExtra("CHILD", myChild);
                startActivity(intent);
                break;
            }
            case R.id.report_card:
            {
                Intent intent = new Intent(this, ReportCardActivity.class);
                intent.putExtra("CHILD", myChild);
                startActivity(intent);
                break;
            }
            case R.id.absences:
            {
                Intent intent = new Intent(this, AbscenceActivity.class);
                intent.putExtra("CHILD", myChild);
                startActivity(intent);
                break;
            }
            case R.id.skills:
            {
                Intent intent = new Intent(this, SkillsActivity.class);
                intent.putExtra("CHILD", myChild);
                startActivity(intent);
                break;
            }
        }
    }
}
