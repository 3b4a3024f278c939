# Removes files and then directories (names relative to the cache root, joined by _-_-_)
# from the remote cache. Read by perl on its standard input; the agent fills in root and list.
# Exits 1 when something could not be removed.
use strict;

my $dir = '#####INPUT_DIR#####';
my @names = grep { $_ ne '' } split(/_-_-_/, '#####INPUT_FILE_LIST#####');
my $rc = 0;

foreach my $name (@names)
{
    my $path = "$dir/$name";
    if (-d $path && ! -l $path)
    {
        rmdir($path) or do { print STDERR "rmdir $path failed: $!\n"; $rc = 1; };
    }
    elsif (-e $path || -l $path)
    {
        unlink($path) or do { print STDERR "remove $path failed: $!\n"; $rc = 1; };
    }
}
exit $rc;
