# Lists a remote cache: one line per file or directory below the cache root (and below the
# sbin root, named under its base name): name,path,F|D,mtime-seconds,size,owner.
# Read by perl on its standard input; the agent fills in the two directories.
# Exits 57 when the cache root does not exist.
use strict;
use File::Find;
use File::Basename;

my $dir = '#####INPUT_DIR#####';
my $sbin = '#####INPUT_SBINROOT#####';

exit 57 unless -d $dir;

sub list_dir
{
    my ($root, $prefix) = @_;
    find({ no_chdir => 1, wanted => sub {
        my $path = $File::Find::name;
        return if $path eq $root;
        my $name = substr($path, length($root) + 1);
        $name = "$prefix/$name" if $prefix ne '';
        my @st = lstat($path);
        my $type = -d _ ? 'D' : 'F';
        my $owner = getpwuid($st[4]);
        $owner = $st[4] unless defined $owner;
        print join(',', $name, $path, $type, $st[9], ($type eq 'D' ? 0 : $st[7]), $owner), "\n";
    }}, $root);
}

list_dir($dir, '');
list_dir($sbin, basename($sbin)) if ($sbin ne '' && -d $sbin);
exit 0;
