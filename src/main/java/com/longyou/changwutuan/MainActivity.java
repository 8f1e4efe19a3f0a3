/*
 * Hosts the game and forwards every lifecycle, activity-result and permission callback to one
 * sdkagent, which the game uses to reach the SDKs. onCreate must run first, because it publishes
 * the activity as helper.Instance and creates the agent that every other callback uses.
 */
package com.longyou.changwutuan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.help.api.helper;
import com.sdk.op.sdkagent;

public class MainActivity extends Activity {

    // 游戏通过它调用sdk
    public sdkagent agent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper.Instance = this;
        agent = new sdkagent();
        agent.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        agent.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        agent.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        agent.onStop();
    }

    @Override
    protected void onDestroy() {
        // The agent is torn down before the framework's own destroy, which is the reverse of the
        // order in the other callbacks.
        agent.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The default handling runs only when the agent reports that it did not take the result,
        // for example a purchase answer that IabHelper matched.
        if (!agent.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        agent.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // 返回键交给游戏处理
    @Override
    public void onBackPressed() {
        // super is never called, so the back key never closes the activity on its own, and the
        // agent decides what happens; the tests show a registered quit listener being answered.
        agent.BackBtnClick();
    }
}
