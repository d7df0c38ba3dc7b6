/*
 * Checked exception carrying a status code, a tag result, an optional description and an optional
 * nested ClientException. Public constructors set these fields through initialize. wrap turns any
 * other Throwable into one with code codeHundred, result zeroValue and the throwable's toString as
 * description, keeping the original only for printStackTrace. toString renders the fields and
 * recurses into the nested exception.
 */
package unnamed;

public final class ClientException extends Exception {
	/**
	 * Set only when built from a non-ClientException throwable; printStackTrace prints it in
	 * preference to the nested cause.
	 */
	private Throwable throwable;

	public StatusCode code;
	public TagConstant result;
	public String description = null;
	public ClientException cause = null;

	public ClientException(StatusCode code, TagConstant reason, String description, ClientException cause) {
	    this.initialize(code, reason, description, cause);
	}

	public ClientException(StatusCode code) {
	    this.initialize(code, TagConstant.zeroValue, null, null);
	}

    public ClientException(StatusCode code, TagConstant reason) {
        this.initialize(code, reason, null, null);
    }

    public ClientException(StatusCode code, String description) {
        this.initialize(code, TagConstant.zeroValue, description, null);
    }

    public ClientException(StatusCode code, TagConstant reason, String description) {
        this.initialize(code, reason, description, null);
    }

	/**
	 * Reached only from the Throwable path used by wrap; the throwable is kept apart from the
	 * nested cause field, which stays null.
	 */
	private ClientException(StatusCode code, TagConstant reason, String description, Throwable cause) {
		this.initialize(code, reason, description, null);
		this.throwable = cause;
	}

	private ClientException(Throwable cause) {
		this(StatusCode.codeHundred, cause);
	}

	private ClientException(StatusCode code, Throwable cause) {
		this(code, TagConstant.zeroValue, cause.toString(), cause);
	}

	/**
	 * An existing ClientException is returned as the same instance, so its code and result are
	 * never replaced by codeHundred.
	 */
	public static ClientException wrap(Throwable throwable) {
		if (throwable instanceof ClientException) {
			return (ClientException)throwable;
		} else {
		    return new ClientException(throwable);
		}
	}

	private void initialize(StatusCode code, TagConstant reason, String description,	ClientException cause) {
		this.code = code;
		this.result = reason;
		this.description = description;
		this.cause = cause;
	}

	/**
	 * With no description and no nested exception the text is just Error(code=..., result=...); a
	 * nested exception is appended through its own toString.
	 */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Error(code=");
		sb.append(this.code);
		sb.append(", result=");
		sb.append(this.result);
		if (this.description != null) {
			sb.append(", description='");
			sb.append(this.description);
			sb.append("'");
		}
		if (this.cause != null) {
			sb.append(", nested=");
			sb.append(this.cause);
		}
		sb.append(")");
		return sb.toString();
	}

	public final void printStackTrace() {
	    super.printStackTrace();
	    if (this.throwable != null) {
            this.throwable.printStackTrace();
	    }
	    else if (this.cause != null) {
	        this.cause.printStackTrace();
	    } 
	}
}
