// Grüße
fn main() {
    let s = String::new();
    let unused = 1;
    let t = s;
    println!("{} {}", s, t);
}
