package app.account;

import app.core.AppServices;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bririrex.app.sdk.utils.JsonUtils;

public abstract class BaseAccountService {
	public ObjectMapper omapper;
	
	public BaseAccountService() {
		omapper = JsonUtils.getObjectMapper();
	}
	
	public String getCookie(){
	    return AppServices.getInstance().accountService.cookie;
	}
}
