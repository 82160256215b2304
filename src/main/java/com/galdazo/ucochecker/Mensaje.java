/*
 * Plain holder for one mail message: the sender address, the subject, the javax.mail Message
 * itself and a date string, all set in the constructor, with getters for each and setters for all
 * but the date.
 */
package com.galdazo.ucochecker;

import javax.mail.Address;
import javax.mail.Message;

public class Mensaje
{
	Address direccion;
	String asunto;
	Message msg;
	String date;
	
	public Mensaje(Address direccion, String asunto, Message msg, String date)
	{
		this.direccion = direccion;
		this.asunto = asunto;
		this.msg = msg;
		this.date = date;
	}

	public Message getMsg()
	{
		return msg;
	}

	public void setMsg(Message msg)
	{
		this.msg = msg;
	}

	public Address getDireccion()
	{
		return direccion;
	}

	public void setDireccion(Address direccion)
	{
		this.direccion = direccion;
	}

	public String getAsunto()
	{
		return asunto;
	}

	public void setAsunto(String asunto)
	{
		this.asunto = asunto;
	}
	
	public String getDate()
	{
		return date;
	}
}
