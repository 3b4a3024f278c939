# Extracts a pushed zip into the remote cache root with the pushed unzip program (in the
# agent's time zone, so the entries keep their modification times), then applies the
# permissions listed in the zip's permissions file (name,octal-mode lines).
# Read by perl on its standard input; the agent fills in the root, zip, unzip and time zone.
use strict;

my $dir = '#####INPUT_DIR#####';
my $zip = '#####INPUT_ZIPFILE#####';
my $unzip = "$dir/#####INPUT_UNZIP#####";
$ENV{TZ} = '#####INPUT_TZ#####';

chdir($dir) or die "cannot change to $dir: $!\n";
my $rc = system($unzip, '-o', '-q', "$dir/$zip", '-d', $dir);
if ($rc != 0)
{
    print STDERR "unzip of $zip failed: $rc\n";
    exit(($rc >> 8) || 1);
}

my $perms = "$dir/${zip}remote_permissions.txt";
if (-f $perms)
{
    open(my $fh, '<', $perms) or die "cannot read $perms: $!\n";
    while (my $line = <$fh>)
    {
        chomp($line);
        my ($name, $mode) = split(/,/, $line);
        next unless defined $mode && $mode ne '';
        chmod(oct($mode), "$dir/$name") or print STDERR "chmod $mode $name failed: $!\n";
    }
    close($fh);
}
exit 0;
