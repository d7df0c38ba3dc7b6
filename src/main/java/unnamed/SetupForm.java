package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

public final class SetupForm extends FormScreen
{

	public SetupForm(Flow flow,Hashtable ht)
	{
		super(Z7Socrates.getCurrentDisplayable());
		headerImage=Branding.loadTitleImage("brand");
		// Only states 2, 4 and 8 build items. Any other state leaves the form empty.
		switch(flow.state)
		{
		case 2:
			// For state 2, ht must map "port" to an Integer. A missing or other value throws when
			// unboxed.
			buildServerItems((String)ht.get("host"),
											((Integer)ht.get("port")).intValue());
			break;

		case 4:
			// For state 4, "editable" must be a Boolean in ht.
			buildPhoneItems((String)ht.get("phone"), 
											((Boolean)ht.get("editable")).booleanValue());
			break;
	
		case 8:
			buildMsisdnTestItems();
			break;
	
		}

	}

	private void buildServerItems(String host,int port)
	{
		int softKey=super.fireLeftSoftKey();
		// A missing host is shown as an empty field.
		if(host==null)
			host="";
		super.setItem(0, new TextItem(softKey, null,Texts.get("enterService"),null));
		super.setItem(1, new InputItem(softKey, Texts.get("host"), host, 2, 1,true));
		super.setItem(2, new InputItem(softKey, Texts.get("port"),port+"", 2, 2,true));
		addDefaultCommands();
	}
	
	private void buildPhoneItems(String phone,boolean editable)
	{
		int softKey=super.fireLeftSoftKey();
		InputItem num;
		TextItem description;
		super.setItem(0, new TextItem(softKey, null,Texts.get("welcome"),null,Styles.highlight));
		if(editable)
		{
			description=new TextItem(softKey, null,Texts.get("enterPhone"),null);
			num=new InputItem(softKey, Texts.get("phoneNumber"), phone, 2, 3,true);
		}else
		{
			description=new TextItem(softKey, null,Texts.get("confirmPhone"),null);
			num=new InputItem(softKey,Texts.get("phoneNumber"), phone, 2, 3,false);
		}
		super.setItem(1, description);
		super.setItem(2,num);
		this.addDefaultCommands();
	}

	private void buildMsisdnTestItems()
	{
		int softKey=super.fireLeftSoftKey();
		TextItem description;
		InputItem num;
		description=new TextItem(softKey, null,Texts.get("msisdnTest"),null);
		// Slot 0 is left unset here, and this form gets TEST and EXIT instead of BACK and OK.
		num=new InputItem(softKey, Texts.get("phoneNumber"), "", 2, 3,true);
		super.setItem(1, description);
		super.setItem(2,num);
		super.addCommand(Commands.TEST);
		super.addCommand(Commands.EXIT);
	}

	private void addDefaultCommands()
	{
		super.addCommand(Commands.BACK);
		super.addCommand(Commands.OK);
	}

	public final String getItemOffset(int index)
	{
		// Returns the label. SettingsForm reads an InputItem's label as its entered text.
		return super.getItemById(index).label;
	}

}
