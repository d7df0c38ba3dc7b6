/*
 * Builds a setup page whose items depend on the flow's state: 2 asks for host and port, 4 for the
 * phone number, and 8 shows the msisdnTest prompt with an empty number field. The prefilled values
 * come from the Hashtable under host, port, phone and editable. Any other state leaves the form
 * without items or commands.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

public final class SetupForm extends TabbedItemForm
{

	public SetupForm(LandingFlow flow,Hashtable ht)
	{
		super(Z7Socrates.getCurrentDisplayable());
		headerImage=UiUtil.loadTitleImage("brand");
		// port and editable are unboxed without a null check, so state 2 needs an Integer under
		// port and state 4 a Boolean under editable.
		switch(flow.state)
		{
		case 2:
			buildServerItems((String)ht.get("host"),
											((Integer)ht.get("port")).intValue());
			break;

		case 4:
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
		// A missing host shows as an empty field, and the port is shown in decimal.
		if(host==null)
			host="";
		super.setItem(0, new ImageLabelItem(softKey, null,Localizer.getString("enterService"),null));
		super.setItem(1, new EditableField(softKey, Localizer.getString("host"), host, 2, 1,true));
		super.setItem(2, new EditableField(softKey, Localizer.getString("port"),port+"", 2, 2,true));
		addDefaultCommands();
	}
	
	private void buildPhoneItems(String phone,boolean editable)
	{
		int softKey=super.fireLeftSoftKey();
		EditableField num;
		ImageLabelItem description;
		super.setItem(0, new ImageLabelItem(softKey, null,Localizer.getString("welcome"),null,Fonts.boldFont));
		// The last EditableField argument sets whether the field can be edited; a read-only number
		// gets a confirm prompt instead of an enter prompt.
		if(editable)
		{
			description=new ImageLabelItem(softKey, null,Localizer.getString("enterPhone"),null);
			num=new EditableField(softKey, Localizer.getString("phoneNumber"), phone, 2, 3,true);
		}else
		{
			description=new ImageLabelItem(softKey, null,Localizer.getString("confirmPhone"),null);
			num=new EditableField(softKey,Localizer.getString("phoneNumber"), phone, 2, 3,false);
		}
		super.setItem(1, description);
		super.setItem(2,num);
		this.addDefaultCommands();
	}

	private void buildMsisdnTestItems()
	{
		int softKey=super.fireLeftSoftKey();
		ImageLabelItem description;
		EditableField num;
		description=new ImageLabelItem(softKey, null,Localizer.getString("msisdnTest"),null);
		num=new EditableField(softKey, Localizer.getString("phoneNumber"), "", 2, 3,true);
		// Slot 0 is left unset, and OK and Exit take the place of Back and Next.
		super.setItem(1, description);
		super.setItem(2,num);
		super.addCommand(UiCommands.okCommand);
		super.addCommand(UiCommands.exitCommand);
	}

	private void addDefaultCommands()
	{
		super.addCommand(UiCommands.backCommand);
		super.addCommand(UiCommands.nextCommand);
	}

	public final String getItemOffset(int index)
	{
		// Returns the label. SettingsForm reads an EditableField's label as its entered text.
		return super.getItemById(index).label;
	}

}
