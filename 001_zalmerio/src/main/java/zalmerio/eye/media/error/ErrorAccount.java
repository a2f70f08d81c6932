package zalmerio.eye.media.error;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import zalmerio.eye.media.Account;
import zalmerio.middleware.bl.exceptions.MiddlewareIllegalArgumentException;

/** Stands for an account whose settings were refused: the errors found while validating them. */
public class ErrorAccount extends Account
{
	private static final long serialVersionUID = 1L;

	@Getter
	private final List<String> errorList = new ArrayList<>();

	public void addErrorToErrorList(String error)
	{
		errorList.add(error);
	}

	/**
	 * This is true once any error has been added.
	 */
	public boolean isError()
	{
		return !errorList.isEmpty();
	}

	/** Refuses the account of the given type with its errors. */
	public void writeAndThrowError(String type) throws MiddlewareIllegalArgumentException
	{
		// This always throws. The message joins the errors, for example "Invalid db account: no
		// url, no user".
		throw new MiddlewareIllegalArgumentException("Invalid " + type + " account: " + String.join(", ", errorList));
	}

	@Override
	public String getType()
	{
		return "error";
	}

	@Override
	public String getTypeForDisplay()
	{
		return "Error";
	}
}
