/*
 * Demo screen that lists network traffic counters from the NetCounter model held by the
 * application. While visible it registers as model and operation listener and sets update policy
 * 1. On pause it unregisters and sets policy 0, calling startService after each policy change.
 * Each modelChanged rebuilds a text listing of every interface and its counters and posts it to
 * the txtDetail view.
 */
package net.welnebex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import net.welnebex.android.WelneBexApplication;
import net.welnebex.android.netcounter.NetCounterApplication;
import net.welnebex.android.netcounter.model.Counter;
import net.welnebex.android.netcounter.model.IModel;
import net.welnebex.android.netcounter.model.IModelListener;
import net.welnebex.android.netcounter.model.IOperation;
import net.welnebex.android.netcounter.model.Interface;
import net.welnebex.android.netcounter.model.NetCounterModel;
import net.welnebex.android.ui.out_smart_flu.R;

public class MainActivity extends Activity implements IModelListener, IOperation {
    private NetCounterApplication mApp;
    private NetCounterModel		mModel = null;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.netcounter_demo);

      // The NetCounter application object is owned by WelneBexApplication, so this cast requires
      // that application class.
      mApp = ((WelneBexApplication) getApplication()).netcounterApp;
      
      // The model is obtained through the application's adapter lookup and cast to
      // NetCounterModel.
      mModel = (NetCounterModel) mApp.getAdapter(NetCounterModel.class);
	}


	@Override
	protected void onPause(){
		super.onPause();
		NetCounterApplication.setUpdatePolicy(0);
		mApp.startService();
		mModel.removeModelListener(this);
		mModel.removeOperationListener(this);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		NetCounterApplication.setUpdatePolicy(1);
		mApp.startService(); 
		mModel.addModelListener(this);
		mModel.addOperationListener(this);
	}
	
	
	@Override
	public void modelChanged(final IModel object) {
		List<Interface> intrs = mModel.getInterfaces();
		String detailTxt = "";
		// Each interface gives a name line, then one line per counter, such as "---- <type>
		// Tx=<index 0>, Rx=<index 1>" from getBytesAsString.
		for(Interface intr: intrs) {
			detailTxt += intr.getPrettyName() + "\n";
			List<Counter> counters = intr.getCounters();
			for (Counter counter: counters){
				detailTxt += String.format("---- %s Tx=%s, Rx=%s \n", counter.getTypeAsString(),counter.getBytesAsString()[0],counter.getBytesAsString()[1]);
			}
		}
		// The whole text is built before posting, so the Runnable only touches the view.
		final String msg = detailTxt;
		// always update UI within the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				TextView txtDetail = (TextView) findViewById(R.id.txtDetail);
				txtDetail.setText(msg);
			}
		});
	}
	
	@Override
	public void modelLoaded(IModel object) {
	}

	@Override
	public void operationStarted() {
	}

	@Override
	public void operationEnded() {
	}

}
