/*
 * JAXB registry for the discovery-result target types: each method returns a new, empty instance,
 * so the runtime and code such as TargetUtils build Target, Property and AssocTargetInstance
 * objects without calling constructors directly. No state is kept between calls.
 */
package oracle.sysman.gcagent.addon.examan.model.targets;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory
{

	public ObjectFactory()
	{
	}

	public Credential createCredential()
	{
		return new Credential();
	}

	public Targets createTargets()
	{
		return new Targets();
	}

	/**
	 * Identifier is a nested static class of Identifiers, so the method name joins both names.
	 */
	public Identifiers.Identifier createIdentifiersIdentifier()
	{
		return new Identifiers.Identifier();
	}

	public Target createTarget()
	{
		return new Target();
	}

	public CompositeMembership createCompositeMembership()
	{
		return new CompositeMembership();
	}

	public Member createMember()
	{
		return new Member();
	}

	public MessageType createMessageType()
	{
		return new MessageType();
	}

	public DiscoveryWarning createDiscoveryWarning()
	{
		return new DiscoveryWarning();
	}

	public MemberOf createMemberOf()
	{
		return new MemberOf();
	}

	public Identifiers createIdentifiers()
	{
		return new Identifiers();
	}

	public Property createProperty()
	{
		return new Property();
	}

	public AssocTargetInstance createAssocTargetInstance()
	{
		return new AssocTargetInstance();
	}
}
