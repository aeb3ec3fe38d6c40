package net.welnebex.android.service;

import java.util.List;

import net.welnebex.android.Utils;
import net.welnebex.android.model.Profile;
import net.welnebex.android.model.Section;
import net.welnebex.android.model.Survey;

import org.json.JSONArray;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class RhinoJavaScript {

	private Context context;
	private Scriptable globalScope;
	public enum Logic {Logic,ShowHideLogic};
	
	public RhinoJavaScript()
	{
		  context = Context.enter();
		  context.setOptimizationLevel(-1);
		  context.setLanguageVersion(Context.VERSION_1_7);
		  globalScope = context.initStandardObjects();
		  
	}
	
	
	@Override
	protected void finalize() {
		Context.exit();
	}

	public void surveyInit(String surveyLogic) throws Exception 
	{
		// Inject survey initialition logics
		context.evaluateString(globalScope, surveyLogic, "surveyLogic", 1, null);
	}
	
	// Section initialition logic
	public int sectionInit(String sectionLogic, Logic logic, long currentSectionId, String surveyString,String responseString) throws Exception
	{
		Utils.printLog("Datta","Exicute sectionInit logic...",'d');
		Scriptable sectLogObj = (Scriptable) context.evaluateString(globalScope, sectionLogic, "sectionLogic", 1, null);
		String logicFuncName;
		if (logic == Logic.Logic) 
			logicFuncName = "logic_" + currentSectionId;
		else 
			logicFuncName = "showHide_logic_" + currentSectionId;
		
		org.mozilla.javascript.BaseFunction objFunc = (org.mozilla.javascript.BaseFunction) globalScope.get(logicFuncName, globalScope);
		String[] args = { "('" + surveyString.replace("'", "\\'") + "')",
				responseString };
		ScriptableObject objResult = (ScriptableObject) objFunc.call(context,
				objFunc.getParentScope(), null, args);
		Double Res = (Double) objResult.get("id", objResult);
		Utils.printLog("Datta","Section init result: "+Res.intValue(),'d');
		return Res.intValue();
	}

	public String execPreprocessor(String preprocessor,Survey survey,Section sec) throws Exception
	{
		Utils.printLog("Datta","Execute preprocessor logic... ",'d');
		// Inject preprocessor and survey logic
		context.evaluateString(globalScope, preprocessor +survey.getLogic(), "surveyLogic", 1, null);
		
		// Look up the section's preprocessor function
		String logicFuncName = "preprocessor_logic_" + sec.getSectionID();
		org.mozilla.javascript.BaseFunction objFunc = (org.mozilla.javascript.BaseFunction) globalScope.get(logicFuncName,globalScope);
		JSONArray surveys = new JSONArray();
		surveys.put(survey.toJSONObj());
		String[] args = { surveys.toString(), survey.getResponse().toString() };
		String objResult = (String) objFunc.call(context,objFunc.getParentScope(), null, args);
		if (objResult==null)
			objResult = "";
		
		return objResult;
	}
	
	public String execPreprocessorForpiping(String preprocessor,Survey survey,Section sec) throws Exception
	{
		org.mozilla.javascript.BaseFunction sectLogObj = (org.mozilla.javascript.BaseFunction) context.evaluateString(globalScope, preprocessor, "sectionLogic", 1, null);

		JSONArray surveys = new JSONArray();
		surveys.put(survey.toJSONObj());
		String[] args = { surveys.toString(), survey.getResponse().toString() };
		String objResult = (String) sectLogObj.call(context,sectLogObj.getParentScope(), null, args);
		if (objResult==null)
			objResult = "";
		
		return objResult;
	}
	
	public String execValidationLogic(String validationJs,Survey survey)
	{
		Scriptable scriptSurvey = (Scriptable) context.evaluateString(globalScope, survey.getLogic(), "surveyLogic", 1, null);
		
		JSONArray surveys = new JSONArray();
		surveys.put(survey.toJSONObj());
        
		// Run validation logic
		BaseFunction objFunc = (BaseFunction) globalScope.get("executeValidationJS", globalScope);
		String[] args = {surveys.toString(), survey.getResponse().toString(), validationJs};
		Double objResult = (Double) objFunc.call(context, objFunc.getParentScope(), null, args);
		
		return objResult.toString();
	}

	public String getValidationMsg(Survey survey)
	{
		BaseFunction objFunc = (BaseFunction) globalScope.get("getValidationAlertMessage",globalScope);
		String[] args = {};
		String objResult = (String) objFunc.call(context,objFunc.getParentScope(), null, args);
		return objResult.toString();
	}
	
	public void addCustomeVariable(List<Profile> profiles, Survey survey)
	{
		Scriptable scriptSurvey = (Scriptable) context.evaluateString(globalScope, survey.getLogic(), "surveyLogic", 1, null);
		// Add custome variable 
        BaseFunction objFunc = (BaseFunction) globalScope.get("addCustomVariable",globalScope);
        for (Profile p : profiles) 
        {
        	if (!p.getSurveyCustomVariable().equals("0"))
        	{
        		try {
        		if ("".equals(p.getDateTime()))
        		{
		        	String[] args = { p.getSurveyCustomVariable(), p.getValue()};
					objFunc.call(context, objFunc.getParentScope(), null, args);
                }
        		else 
        		{	
        			String[] args = { p.getSurveyCustomVariable(), p.getDateTime()};
        			objFunc.call(context, objFunc.getParentScope(), null, args);
        		}
        		}
        		catch(Exception e1)
                {
        			e1.printStackTrace();
                }
        	}
        }
        
	}
	
	public String getCustomVariables() throws Exception
	{
		BaseFunction objFunc = (BaseFunction) globalScope.get("getCustomVariableResultJSON",globalScope);
		String[] args = {};
		String objResult = (String) objFunc.call(context,objFunc.getParentScope(), null, args);
		return objResult.toString();
	}
	
	public String getScore() throws Exception
	{
		org.mozilla.javascript.BaseFunction objFunc = (org.mozilla.javascript.BaseFunction) globalScope.get("getScore",globalScope);
		String[] args = {};
		Double objResult = (Double) objFunc.call(context,objFunc.getParentScope(), null, args);
		return objResult.toString();
	}
	
	public void updateScore(Double score) {
		org.mozilla.javascript.BaseFunction objFunc = (org.mozilla.javascript.BaseFunction) globalScope.get("updateScore",globalScope);
		Double[] args = { -score };
		objFunc.call(context, objFunc.getParentScope(), null, args);
	}
	
}
