package com.renleto.xmlacl.main;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.AdminPage;

public class XMLAcl implements Serializable 
{

	HttpServletRequest   request;
	HttpServletResponse  response;
	AdminPage admin;
	/**
	 * Constructor - just set up the admin page for this request
	 *
	 * @param req the HttpServletRequest we are using
	 * @param res the HttpServletResponse we are using
	 */
	public XMLAcl(HttpServletRequest req, HttpServletResponse res)
	{
		admin = new AdminPage(req, res);
	}
	
	/**
	 * initialize the object - call the service() method
	 * of the admin page we are working with
	 */
	public void init()
	{
		admin.service();
	}

	
}
