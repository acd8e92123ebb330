/*
 * Menu screen whose account entry opens SetUpActivity and whose car entry opens BlueToothActivity.
 */
package com.evvito;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

/**
 * 个人信息界面
 * 1.个人账户界面
 * 2.车辆信息
 */

public class PersonalListActivity extends BaseActivity implements View.OnClickListener {
    private TextView account;
    private TextView car;
    private TextView info;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_list);
         account =(TextView) findViewById(R.id.tv_account);
         car = (TextView) findViewById(R.id.tv_info_car);
         info = (TextView) findViewById(R.id.tv_info);
        // All three entries share this activity as their click listener, and onClick tells them
        // apart.
        account.setOnClickListener(this);
        car.setOnClickListener(this);
        info.setOnClickListener(this);
        initView();


    }
    /**
     * 初始化view
     */
    @Override
    public void initView() {

    }

    /**
     * 调整ui刷新
     */
    @Override
    public void updateUi(Message message) {

    }

    /**
     * Matches the clicked view by reference against the fields found in onCreate, so those fields
     * must be set before any click arrives. Each match starts one screen through an explicit
     * intent.
     */
    @Override
    public void onClick(View view) {
        if (view==account){
            Intent intent = new Intent();
            intent.setClass(PersonalListActivity.this,SetUpActivity.class);
            startActivity(intent);
        }
        if (view==car){
            Intent intent = new Intent();
            intent.setClass(PersonalListActivity.this,BlueToothActivity.class);
            startActivity(intent);
        }
        if (view==info){

        }
    }
}
